package oracle.dbtools.extension.rcv.workflows;

/**
 * Outcome of a workflow or of one of its steps.
 */
public enum Status {
    SUCCESS("Success"),
    SKIPPED("Skipped"),
    FAILED("Failed"),
    NOT_STARTED("Not started");

    private final String text;

    Status(String text) {
        this.text = text;
    }

    /**
     * Returns the readable text, so output shows "Not started" rather than NOT_STARTED.
     */
    @Override
    public String toString() {
        return text;
    }
}
