package oracle.dbtools.raptor.newscriptrunner.parameterparser.validators;

import java.util.function.Consumer;

/**
 * A value check that an extension contributes through {@code java.util.ServiceLoader}; the loaded
 * services are kept by {@link ValidatorRegistry} under their names.
 */
public abstract class AbstractValidatorService {

    /** The name the validator is looked up by. */
    public abstract String getName();

    /**
     * Checks the value; each problem goes to the error consumer.
     *
     * @return true when the value is acceptable
     */
    public abstract boolean validate(String value, Consumer<String> errorConsumer);
}
