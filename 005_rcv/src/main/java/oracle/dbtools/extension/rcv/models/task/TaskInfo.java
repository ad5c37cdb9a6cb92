/*
 * Holds one task's id, type, database unique name and script path; the numeric type code is
 * converted to a TaskType once, in the constructor.
 */
package oracle.dbtools.extension.rcv.models.task;

public class TaskInfo {

  private int id;
  private TaskType type;
  private String dbUniqueName;
  private String scriptPath;

  public TaskInfo(int id, int type, String dbUniqueName, String scriptPath) {
    this.id = id;
    this.type = TaskType.toTaskType(type);
    this.dbUniqueName = dbUniqueName;
    this.scriptPath = scriptPath;
  }

  public int getId() {
    return id;
  }

  public TaskType getType() {
    return type;
  }

  public String getDbUniqueName() {
    return dbUniqueName;
  }

  public String getScriptPath() {
    return scriptPath;
  }
}
