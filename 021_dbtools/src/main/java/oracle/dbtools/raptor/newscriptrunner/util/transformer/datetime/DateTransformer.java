/*
 * Tries each pattern in order with strict, non-lenient parsing and returns the first date that
 * consumes the whole trimmed text. toString writes dates with the first pattern.
 */
package oracle.dbtools.raptor.newscriptrunner.util.transformer.datetime;

import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

/**
 * A date written in one of the given {@link SimpleDateFormat} patterns; the whole text must fit
 * the pattern.
 */
public class DateTransformer implements Transformer<String, Date> {
    private final String[] patterns;

    public DateTransformer(String... patterns) {
        this.patterns = patterns.clone();
    }

    @Override
    public Date transform(String rawValue, TransformContext context, Environment environment) {
        if (rawValue == null) {
            return null;
        }
        String value = rawValue.trim();
        for (String pattern : patterns) {
            // A fresh format on each attempt means no SimpleDateFormat state is shared between
            // calls; the default time zone and locale apply.
            SimpleDateFormat format = new SimpleDateFormat(pattern);
            format.setLenient(false);
            ParsePosition position = new ParsePosition(0);
            Date date = format.parse(value, position);
            // Checking the position rejects trailing text: "2025-01-31 13:45" parsed with
            // yyyy-MM-dd stops at index 10 of 16, so the next pattern is tried.
            if (date != null && position.getIndex() == value.length()) {
                return date;
            }
        }
        if (context != null) {
            context.addError("'" + rawValue + "' does not match the date format " + getFormat(Locale.getDefault()));
        }
        return null;
    }

    @Override
    public String getFormat(Locale locale) {
        return String.join(" | ", patterns);
    }

    @Override
    public String toString(Date transformedValue) {
        return transformedValue == null ? null : new SimpleDateFormat(patterns[0]).format(transformedValue);
    }
}
