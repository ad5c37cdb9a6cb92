package oracle.dbtools.raptor.backgroundTask.jobs;

/**
 * No job has the id or name asked for. Unchecked, like {@link JobCancelException}.
 */
public class JobNotFoundException extends IllegalStateException {
    private static final long serialVersionUID = 1L;

    /**
     * Extends IllegalStateException, so handlers for that type also catch it.
     */
    public JobNotFoundException(final String message) {
        super(message);
    }
}
