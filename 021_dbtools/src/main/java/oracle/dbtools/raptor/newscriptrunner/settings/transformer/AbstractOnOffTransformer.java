/*
 * Turns a case-insensitive ON or OFF token into a value chosen by the subclass. transform first
 * offers completions, then matches the token and reports any failure to the context. Subclasses
 * supply the mapping, the error text and toString.
 */
package oracle.dbtools.raptor.newscriptrunner.settings.transformer;

import java.util.Locale;

import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

/**
 * Base class for ON|OFF transformers. The accepted format is {@code ON|OFF}; subclasses implement {@link #toString}.
 */
public abstract class AbstractOnOffTransformer<T> implements Transformer<String, T> {

    protected static final String ON = "ON";
    protected static final String OFF = "OFF";

    @Override
    public final T transform(String rawValue, TransformContext context, Environment environment) {
        // Completions are offered before the null check, so a null or blank input suggests both ON
        // and OFF.
        if (context != null && context.requiresCompletions()) {
            addCompletionIfMatches(context, rawValue, ON);
            addCompletionIfMatches(context, rawValue, OFF);
        }

        if (rawValue == null) {
            return null;
        }

        if (rawValue.equalsIgnoreCase(ON)) {
            return map(true);
        } else if (rawValue.equalsIgnoreCase(OFF)) {
            return map(false);
        } else {
            // An unrecognised token returns null, just as a null input does; only the added error
            // tells the two apart, and with no context nothing is reported.
            if (context != null) {
                context.addError(errorMessage());
            }
            return null;
        }
    }

    protected abstract T map(boolean on);

    protected abstract String errorMessage();

    @Override
    public String getFormat(Locale locale) {
        return ON + "|" + OFF;
    }

    private void addCompletionIfMatches(TransformContext context, String rawValue, String candidate) {
        // The input is upper-cased and compared as a prefix: "o" offers both candidates, "of"
        // offers only OFF and "x" offers none.
        if (rawValue == null || rawValue.isBlank() || candidate.startsWith(rawValue.toUpperCase())) {
            context.addCompletion(candidate);
        }
    }
}
