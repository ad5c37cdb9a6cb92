/*
 * Turns the raw text of the global pagesize setting into an Integer and back again. The
 * transformer strips whitespace and quotes, maps empty input to 0 and UNLIMITED in any case to -1,
 * and otherwise parses the number and checks its range. Bad input records a message on the
 * context, when there is one, and yields null.
 */
package oracle.dbtools.raptor.newscriptrunner.settings.namespaces.global;

import java.text.MessageFormat;

import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

/**
 * Global pagesize setting definitions.
 */
final class PagesizeSetting {

    static final int DEFAULT_PAGESIZE = 14;
    /**
     * This word is accepted as input in any case, and toString gives it back for the -1 value.
     */
    static final String UNLIMITED_VALUE = "UNLIMITED";

    private static final int MIN_PAGESIZE = 0;
    /**
     * Bounds are inclusive: 0 and 50000 pass, while -1 or 50001 typed as numbers are rejected.
     */
    private static final int MAX_PAGESIZE = 50000;

    private PagesizeSetting() {
    }

    static final class PagesizeTransformer implements Transformer<String, Integer> {

        @Override
        public Integer transform(String rawValue, TransformContext context, Environment environment) {
            // Null input takes the same path as empty input.
            String value = rawValue == null ? "" : rawValue.trim();
            if (!value.isEmpty()) {
                // Every quote anywhere in the text is removed, then the text is trimmed again, so
                // "' 20 '" becomes "20". Text made only of quotes ends up empty and gives 0.
                value = value.replace("'", "").replace("\"", "").trim();
            }
            if (value.isEmpty()) {
                return 0;
            }
            if (UNLIMITED_VALUE.equalsIgnoreCase(value)) {
                // -1 stands for unlimited; it can come only from the keyword, since a typed -1
                // fails the range check.
                return -1;
            }

            int parsed;
            try {
                parsed = Integer.parseInt(value);
            } catch (NumberFormatException e) {
                // The context is optional here; without one the caller gets only the null.
                if (context != null) {
                    context.addError(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("SetPagesize.0"));
                }
                return null;
            }

            if (parsed < MIN_PAGESIZE || parsed > MAX_PAGESIZE) {
                if (context != null) {
                    context.addError(MessageFormat.format(
                            oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("SetPagesize.2"),
                            String.valueOf(parsed)));
                }
                return null;
            }

            return parsed;
        }

        @Override
        public String toString(Integer transformedValue) {
            // Only -1 maps back to the keyword; every other value uses the interface's default
            // conversion.
            if (transformedValue != null && transformedValue == -1) {
                return UNLIMITED_VALUE;
            }
            return Transformer.super.toString(transformedValue);
        }
    }
}
