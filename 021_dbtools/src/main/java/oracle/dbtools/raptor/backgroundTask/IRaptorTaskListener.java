package oracle.dbtools.raptor.backgroundTask;

/**
 * Hears about changes of a task's descriptor.
 */
public interface IRaptorTaskListener {

    /**
     * Each callback gets an event carrying the task's descriptor.
     */
    void messageChanged(RaptorTaskEvent event);

    void progressChanged(RaptorTaskEvent event);

    void stateChanged(RaptorTaskEvent event);
}
