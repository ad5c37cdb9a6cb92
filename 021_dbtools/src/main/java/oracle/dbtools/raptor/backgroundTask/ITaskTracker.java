package oracle.dbtools.raptor.backgroundTask;

import java.util.concurrent.FutureTask;

/**
 * Told by the {@link RaptorTaskManager} about every task it schedules.
 */
public interface ITaskTracker<V> {

    /**
     * @param task   the task scheduled
     * @param rfTask the future that runs it
     */
    void add(RaptorTask<V> task, FutureTask<V> rfTask);
}
