package oracle.dbtools.raptor.backgroundTask;

/**
 * Keeps tasks apart: the task manager does not run two tasks at the same time when the rule of
 * one conflicts with the rule of the other.
 */
public interface ISchedulingRule {

    /** True when a task with this rule must not run alongside a task with {@code rule}. */
    boolean isConflicting(ISchedulingRule rule);
}
