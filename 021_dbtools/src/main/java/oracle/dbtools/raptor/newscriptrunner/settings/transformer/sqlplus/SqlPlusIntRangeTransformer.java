/*
 * Turns option text into an Integer within inclusive bounds. Any failure adds a message to the
 * context when one is given and returns null, and a null input returns null without a message.
 * getFormat shows the bounds as "lower ... upper", for example "1 ... 100".
 */
package oracle.dbtools.raptor.newscriptrunner.settings.transformer.sqlplus;

import java.util.Locale;
import java.util.Objects;

import oracle.dbtools.raptor.newscriptrunner.settings.SettingMessages;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

/**
 * SQL*Plus-style whole number for options such as LINESIZE: the value must lie between the
 * bounds, both inclusive, and the messages name the option.
 */
public final class SqlPlusIntRangeTransformer implements Transformer<String, Integer> {

    private final String optionName;
    private final int lower;
    private final int upper;

    public SqlPlusIntRangeTransformer(String optionName, int lower, int upper) {
        this.optionName = Objects.requireNonNull(optionName, "optionName must not be null");
        this.lower = lower;
        this.upper = upper;
    }

    @Override
    public Integer transform(String rawValue, TransformContext context, Environment environment) {
        if (rawValue == null) {
            return null;
        }
        // Surrounding quotes and blanks are ignored, so '100' and 100 are the same value.
        String value = rawValue.trim().replace("'", "").replace("\"", "").trim();
        // The value is parsed as a long, so a value beyond int range such as "3000000000" is
        // reported as out of range rather than as a bad number. The final cast cannot lose bits
        // because the value then lies within the int bounds.
        long parsed;
        try {
            parsed = Long.parseLong(value);
        } catch (NumberFormatException e) {
            // A bad number is reported with the raw text, while a range error names the cleaned
            // value. With bounds 1 and 32767, for example, "'40000'" gives an out-of-range message
            // naming 40000.
            if (context != null) {
                context.addError(SettingMessages.format(SettingMessages.SP_INVALID_NUMBER_FORMAT, rawValue));
            }
            return null;
        }
        if (parsed < lower || parsed > upper) {
            if (context != null) {
                context.addError(SettingMessages.format(SettingMessages.SP_OUT_OF_RANGE_FORMAT,
                        optionName, value, String.valueOf(lower), String.valueOf(upper)));
            }
            return null;
        }
        return (int) parsed;
    }

    @Override
    public String getFormat(Locale locale) {
        return lower + " ... " + upper;
    }
}
