/*
 * Immutable outcome of a check: a status, a message and an optional action plan, which stays null
 * when the two-argument constructor is used.
 */
package oracle.dbtools.extension.rcv.check;

public class CheckResult {
    public enum Status {
        PASS,
        FAIL,
        ALERT,
        SKIPPED
    }

    private Status status;
    private String message;
    private String actionPlan;

    public CheckResult(Status status, String message){
        this.status = status;
        this.message = message;
    }

    public CheckResult(Status status, String message, String actionPlan) {
        this.status = status;
        this.message = message;
        this.actionPlan = actionPlan;
    }

    public Status getStatus() {
        return status;
    }

    public String getMessage() {
        return message;
    }

    public String getActionPlan() { return actionPlan; }
}
