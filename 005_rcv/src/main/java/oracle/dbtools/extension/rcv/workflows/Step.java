package oracle.dbtools.extension.rcv.workflows;

/**
 * One unit of work inside a multi-step workflow.
 *
 * @param <T> the value the step produces
 */
@FunctionalInterface
public interface Step<T> {
    /**
     * Declares no checked exceptions, so a step can only fail with unchecked ones.
     */
    T run();
}
