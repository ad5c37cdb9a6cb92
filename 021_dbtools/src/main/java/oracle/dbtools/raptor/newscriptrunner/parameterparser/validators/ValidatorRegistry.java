/*
 * Keeps validators in one static list shared by the whole process, and every access locks on the
 * class.
 */
package oracle.dbtools.raptor.newscriptrunner.parameterparser.validators;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The validators registered by {@link ValidatorServiceLoader#registerServices()}.
 */
public final class ValidatorRegistry {
    private static final List<AbstractValidatorService> VALIDATORS = new ArrayList<>();

    private ValidatorRegistry() {
    }

    public static synchronized void addValidator(AbstractValidatorService validator) {
        if (validator != null) {
            VALIDATORS.add(validator);
        }
    }

    /**
     * Returns a snapshot, so validators added later do not appear in it and the list cannot be
     * changed.
     */
    public static synchronized List<AbstractValidatorService> getValidators() {
        return Collections.unmodifiableList(new ArrayList<>(VALIDATORS));
    }

    /** The validator with the name (ignoring case), or null. */
    public static synchronized AbstractValidatorService getValidator(String name) {
        // The scan goes in registration order, so when two validators share a name apart from
        // case, the one added first is found. Validators with a null name are skipped.
        for (AbstractValidatorService validator : VALIDATORS) {
            if (validator.getName() != null && validator.getName().equalsIgnoreCase(name)) {
                return validator;
            }
        }
        return null;
    }
}
