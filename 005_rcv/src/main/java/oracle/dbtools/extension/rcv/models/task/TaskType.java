/*
 * Maps numeric task codes to task kinds and marks which kinds are errors: codes 1 to 3 are not
 * errors, while 4, 5, 6, 9 and the fallback -1 are.
 */
package oracle.dbtools.extension.rcv.models.task;

public enum TaskType {
  NO_ACTION_REQUIRED(1) {
    @Override
    public boolean isError() {
      return false;
    }
  },
  RMAN(2) {
    @Override
    public boolean isError() {
      return false;
    }
  },
  SQL(3) {
    @Override
    public boolean isError() {
      return false;
    }
  },
  DB_NOT_CONFIGURED(4) {
    @Override
    public boolean isError() {
      return true;
    }
  },
  DB_NOT_REGISTERED(5) {
    @Override
    public boolean isError() {
      return true;
    }
  },
  INCORRECT_ACTION(6) {
    @Override
    public boolean isError() {
      return true;
    }
  },
  TASK_EXPIRED(9) {
    @Override
    public boolean isError() {
      return true;
    }
  },
  UNKNOWN_TASK(-1) {
    @Override
    public boolean isError() {
      return true;
    }
  };
  /**
   * The numeric code that toTaskType compares against.
   */
  private final int type;

  TaskType(int type) {
    this.type = type;
  }

  public abstract boolean isError();

  /**
   * Scans every constant in declaration order. Any code without a match, such as 7 or 0, yields
   * UNKNOWN_TASK, so the result is never null.
   */
  public static TaskType toTaskType(int type) {
    for (TaskType t : TaskType.values()) {
      if (t.type == type) {
        return t;
      }
    }
    return UNKNOWN_TASK;
  }
}
