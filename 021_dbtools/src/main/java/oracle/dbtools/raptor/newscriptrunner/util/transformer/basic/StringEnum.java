/*
 * Checks text against a fixed word list and returns the listed spelling: with values ON and OFF, "
 * on " yields ON. A failure reports the joined list as the expected format.
 */
package oracle.dbtools.raptor.newscriptrunner.util.transformer.basic;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

/**
 * Accepts one of a fixed list of words and returns it as listed. Matching ignores case unless the
 * transformer is case sensitive; the values that start with the typed text are offered as
 * completions.
 */
public class StringEnum implements Transformer<String, String> {
    private final boolean caseSensitive;
    private final List<String> values;

    public StringEnum(String... values) {
        this(false, values);
    }

    public StringEnum(boolean caseSensitive, String... values) {
        this.caseSensitive = caseSensitive;
        // List.copyOf makes an unmodifiable copy, so getValues can hand the list out unchanged,
        // and it throws NullPointerException for a null entry.
        this.values = List.copyOf(Arrays.asList(values));
    }

    @Override
    public String transform(String rawValue, TransformContext context, Environment environment) {
        if (context != null && context.requiresCompletions()) {
            for (String value : values) {
                // Null or empty text offers every value. The prefix test uses the text untrimmed,
                // while the matching below trims first.
                if (rawValue == null || rawValue.isEmpty() || startsWith(value, rawValue)) {
                    context.addCompletion(value);
                }
            }
        }
        if (rawValue == null) {
            return null;
        }
        String trimmed = rawValue.trim();
        for (String value : values) {
            if (caseSensitive ? value.equals(trimmed) : value.equalsIgnoreCase(trimmed)) {
                return value;
            }
        }
        if (context != null) {
            Locale locale = PrimitiveTransformers.locale(environment);
            // The error message uses the same locale helper as the primitive transformers and
            // shows the accepted values, e.g. ON|OFF.
            context.addError(Messages.getString(Messages.Key.NOT_AN_ENUM_ITEM, locale, rawValue, getFormat(locale)));
        }
        return null;
    }

    /** The accepted values. */
    public List<String> getValues() {
        return values;
    }

    @Override
    public String getFormat(Locale locale) {
        return String.join("|", values);
    }

    private boolean startsWith(String value, String prefix) {
        // The case-insensitive prefix test upper-cases both sides with the default locale.
        return caseSensitive ? value.startsWith(prefix) : value.toUpperCase().startsWith(prefix.toUpperCase());
    }
}
