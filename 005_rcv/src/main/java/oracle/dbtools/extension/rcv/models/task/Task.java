package oracle.dbtools.extension.rcv.models.task;

/**
 * A unit of work handed out by the recovery service, described by its TaskInfo.
 */
public abstract class Task {
    private final TaskInfo taskInfo;

    protected Task(TaskInfo taskInfo) {
        this.taskInfo = taskInfo;
    }

    public TaskInfo getTaskInfo() {
        return taskInfo;
    }

    /**
     * Each subclass does its work here and reports the outcome as a TaskResult.
     */
    public abstract TaskResult run();
}
