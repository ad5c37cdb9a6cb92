/*
 * Extends the workflow Result with an optional task log path; taskLog returns the same instance
 * for chaining, and getTaskLog stays null unless it was set.
 */
package oracle.dbtools.extension.rcv.models.task;

import oracle.dbtools.extension.rcv.workflows.Result;
import oracle.dbtools.extension.rcv.workflows.Status;

/**
 * Represents the result of a Task workflow
 */
public class TaskResult extends Result {

  private String taskLog;

  public TaskResult(Status status) {
    super(status);
  }

  public TaskResult(Status status, String message) {
    super(status, message);
  }
  
  public TaskResult taskLog(String taskLog) {
    this.taskLog = taskLog;
    return this;
  }

  public String getTaskLog() {
    return this.taskLog;
  }
}
