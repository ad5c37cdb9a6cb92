package oracle.dbtools.raptor.newscriptrunner.util.transformer;

import java.util.Locale;

import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;

/**
 * Turns a raw value (the text of a token, or the nodes matched by a grammar element) into a typed
 * value. Problems are reported to the context; a null result means the value was not accepted.
 *
 * @param <S> the raw value type
 * @param <T> the transformed value type
 */
@FunctionalInterface
public interface Transformer<S, T> {

    /**
     * The implementations in this package return null for a null raw value and accept a null
     * context or environment, checking both before use.
     */
    T transform(S rawValue, TransformContext context, Environment environment);

    /**
     * Short description of the accepted values for help text, e.g. {@code ON|OFF}; null when
     * there is nothing to say.
     */
    default String getFormat(Locale locale) {
        return null;
    }

    /**
     * Renders a transformed value back into the text the transformer accepts.
     */
    default String toString(T transformedValue) {
        // Null stays null, so a rejected value renders as no text rather than the string "null".
        return transformedValue == null ? null : transformedValue.toString();
    }
}
