package oracle.dbtools.raptor.backgroundTask;

/**
 * How a task presents itself while it runs. A command-line shell has no dialogs, so the modes
 * only describe the task.
 */
public enum IRaptorTaskRunMode {
    /** Shown in a modal progress view. */
    MODAL,
    /** Modal, but the user may send it to the background. */
    MODAL_OPTIONAL,
    /** Listed among the background tasks. */
    IN_BACKGROUND,
    /** Not shown at all. */
    NO_GUI
}
