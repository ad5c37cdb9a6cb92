package oracle.dbtools.raptor.newscriptrunner.util.transformer.basic;

import java.util.Locale;

import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

/**
 * Runs text through several transformers in turn: each result, as text, is the input of the next.
 * A null result stops the chain. With no transformers the text is passed through unchanged.
 *
 * @param <T> the type produced by the last transformer
 */
public class ChainedTransformer<T> implements Transformer<String, T> {
    private final Transformer<String, ?>[] transformers;

    @SafeVarargs
    public ChainedTransformer(Transformer<String, ?>... transformers) {
        // Copied, so later changes to the caller's array do not alter the chain.
        this.transformers = transformers.clone();
    }

    @SuppressWarnings("unchecked")
    @Override
    public T transform(String rawValue, TransformContext context, Environment environment) {
        Object value = rawValue;
        for (int t = 0; t < transformers.length; t++) {
            // A null slot is skipped rather than ending the chain.
            if (transformers[t] == null) {
                continue;
            }
            // Each step sees the previous result as text: an Integer 5 reaches the next
            // transformer as "5".
            value = transformers[t].transform(value == null ? null : value.toString(), context, environment);
            if (value == null) {
                return null;
            }
        }
        return (T) value;
    }

    /**
     * The format of the last transformer that has one.
     */
    @Override
    public String getFormat(Locale locale) {
        // Walks from the end, skipping null slots and transformers without a format.
        for (int t = transformers.length; t-- > 0;) {
            if (transformers[t] != null) {
                String format = transformers[t].getFormat(locale);
                if (format != null) {
                    return format;
                }
            }
        }
        return null;
    }

    @SuppressWarnings({ "unchecked", "rawtypes" })
    @Override
    public String toString(T transformedValue) {
        for (int t = transformers.length; t-- > 0;) {
            if (transformers[t] != null) {
                // Only the last non-null transformer renders the value, since it produced the
                // chain's result type.
                return ((Transformer) transformers[t]).toString(transformedValue);
            }
        }
        return Transformer.super.toString(transformedValue);
    }
}
