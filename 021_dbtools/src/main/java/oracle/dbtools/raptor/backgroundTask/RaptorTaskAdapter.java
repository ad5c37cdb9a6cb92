/*
 * Lets a listener react to life-cycle stages instead of raw descriptor changes: message and
 * progress callbacks do nothing, and stateChanged reads the event descriptor's status and calls
 * one of six empty task* hooks for a subclass to override. A missing descriptor or status calls no
 * hook.
 */
package oracle.dbtools.raptor.backgroundTask;

/**
 * A listener with empty callbacks; {@link #stateChanged(RaptorTaskEvent)} turns each status
 * change into the matching task* call (scheduled, running, paused, finished, cancelled, failed).
 */
public class RaptorTaskAdapter implements IRaptorTaskListener {

    @Override
    public void messageChanged(RaptorTaskEvent event) {
    }

    @Override
    public void progressChanged(RaptorTaskEvent event) {
    }

    @Override
    public void stateChanged(RaptorTaskEvent event) {
        RaptorTaskDescriptor d = event.getTaskDescriptor();
        IRaptorTaskStatus status = d == null ? null : d.getStatus();
        if (status == null) {
            return;
        }
        // WAITING has no case and falls to the default, so no hook runs for it.
        switch (status) {
            case NEW:
                taskScheduled(event);
                break;
            case RUNNABLE:
                taskRunning(event);
                break;
            case PAUSED:
                taskPaused(event);
                break;
            case FINISHED:
                // Cancellation is checked first, so a cancelled task reports taskCancelled whether
                // it ended FINISHED or FAILED.
                if (d.isCancelled()) {
                    taskCancelled(event);
                } else {
                    taskFinished(event);
                }
                break;
            case FAILED:
                if (d.isCancelled()) {
                    taskCancelled(event);
                } else {
                    taskFailed(event);
                }
                break;
            default:
                break;
        }
    }

    public void taskScheduled(RaptorTaskEvent event) {
    }

    public void taskRunning(RaptorTaskEvent event) {
    }

    public void taskPaused(RaptorTaskEvent event) {
    }

    public void taskFinished(RaptorTaskEvent event) {
    }

    public void taskCancelled(RaptorTaskEvent event) {
    }

    public void taskFailed(RaptorTaskEvent event) {
    }
}
