package oracle.dbtools.raptor.backgroundTask;

/**
 * The life cycle of a task: NEW until the task manager starts it, RUNNABLE while it works
 * (WAITING or PAUSED in between), then FINISHED (also when cancelled) or FAILED.
 */
public enum IRaptorTaskStatus {
    /**
     * Each constant names its message key explicitly; the key numbers do not follow declaration
     * order.
     */
    NEW(Messages.IRaptorTaskStatus_0),
    WAITING(Messages.IRaptorTaskStatus_7),
    RUNNABLE(Messages.IRaptorTaskStatus_2),
    PAUSED(Messages.IRaptorTaskStatus_3),
    FINISHED(Messages.IRaptorTaskStatus_6),
    FAILED(Messages.IRaptorTaskStatus_5);

    private final String key;

    IRaptorTaskStatus(String key) {
        this.key = key;
    }

    /** The status as shown to the user, e.g. "Running". */
    public String value() {
        // Looked up on every call, so the text always comes from the current message bundle.
        return Messages.getString(key);
    }
}
