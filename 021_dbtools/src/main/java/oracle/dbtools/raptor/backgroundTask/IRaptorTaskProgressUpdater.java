package oracle.dbtools.raptor.backgroundTask;

import java.util.concurrent.ExecutionException;

/**
 * What the code doing a task's work sees of the task: pause and cancel requests and the
 * descriptor for messages and progress.
 */
public interface IRaptorTaskProgressUpdater {

    /**
     * Blocks while a pause is requested.
     *
     * @throws ExecutionException wrapping a CancellationException once a cancel is requested
     */
    void checkCanProceed() throws ExecutionException;

    RaptorTaskDescriptor getDescriptor();

    /**
     * These two tell whether cancel and pause requests apply to this task.
     */
    boolean isCancellable();

    boolean isPausable();
}
