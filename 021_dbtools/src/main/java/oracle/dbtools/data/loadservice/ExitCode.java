package oracle.dbtools.data.loadservice;

/**
 * How a load or scan ended, from best to worst; a later, worse outcome replaces an earlier one.
 */
public enum ExitCode {
    /** Processed without errors. */
    EXIT_SUCCESS(LoadResources.EXIT_SUCCESS),
    /** Processed, some rows failed. */
    EXIT_WARNING(LoadResources.EXIT_WARNING),
    /** Processing failed. */
    EXIT_ERROR(LoadResources.EXIT_ERROR),
    /** Processing stopped, nothing more could be done. */
    EXIT_SEVERE(LoadResources.EXIT_SEVERE);

    /**
     * Declaration order is severity order and isWorseThan compares it, so a new constant must go
     * in its place by severity.
     */
    private final String key;

    ExitCode(String key) {
        this.key = key;
    }

    /** The outcome as a message, e.g. "SUCCESS: Processed without errors". */
    public String getMessage() {
        return LoadResources.getString(key);
    }

    /** True when this outcome is worse than {@code other}. */
    public boolean isWorseThan(ExitCode other) {
        // Every code is worse than null, so any outcome replaces a missing one.
        return other == null || compareTo(other) > 0;
    }
}
