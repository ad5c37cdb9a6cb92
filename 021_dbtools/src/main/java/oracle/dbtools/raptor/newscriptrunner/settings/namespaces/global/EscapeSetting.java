/*
 * Implements the escape setting, which either turns escaping off or names a single escape
 * character. The transformer reduces input to the word OFF or a one-character string, with ON
 * mapped to backslash; applyEscapeSetting copies that into the script runner context's escape flag
 * and character, and the show and store formatters render the same value for display and as a
 * re-runnable set command.
 */
package oracle.dbtools.raptor.newscriptrunner.settings.namespaces.global;

import java.text.MessageFormat;
import java.util.Locale;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingsContext;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

final class EscapeSetting {

    static final String OFF = "OFF";
    static final String ON = "ON";
    private static final String DEFAULT_ESCAPE = "\\";

    private EscapeSetting() {
    }

    /**
     * Expects the transformed form: OFF in any case disables escaping and clears the character to
     * zero; any other value enables it with its first character, so the value must be non-empty or
     * charAt throws.
     */
    static boolean applyEscapeSetting(SettingsContext settingsContext, SettingPath settingPath, Object value) {
        ScriptRunnerContext ctx = settingsContext.getScriptRunnerContext();
        String normalizedValue = String.valueOf(value);
        if (OFF.equalsIgnoreCase(normalizedValue)) {
            ctx.setEscape(false);
            ctx.setEscapeChar((char) 0);
        } else {
            ctx.setEscape(true);
            ctx.setEscapeChar(normalizedValue.charAt(0));
        }
        return true;
    }

    static String formatShowValue(SettingsContext settingsContext, SettingPath settingPath, Object value) {
        String normalizedValue = String.valueOf(value);
        if (OFF.equalsIgnoreCase(normalizedValue)) {
            return "escape OFF";
        }
        // Shows the character and its lowercase hex code, e.g. "#" renders as escape "#" (hex 23).
        char escapeChar = normalizedValue.charAt(0);
        return MessageFormat.format("escape \"{0}\" (hex {1})", escapeChar, Integer.toHexString(escapeChar).toLowerCase(Locale.ROOT));
    }

    static String formatStoreValue(SettingsContext settingsContext, SettingPath settingPath, Object value) {
        String normalizedValue = String.valueOf(value);
        if (OFF.equalsIgnoreCase(normalizedValue)) {
            return "set escape OFF";
        }
        return "set escape " + normalizedValue;
    }

    static final class EscapeTransformer implements Transformer<String, String> {

        @Override
        public String transform(String rawValue, TransformContext context, Environment environment) {
            // Empty input is rejected first, then OFF and ON are matched ignoring case before any
            // quote handling, so "on" yields backslash instead of failing the one-character rule.
            if (rawValue == null || rawValue.isEmpty()) {
                context.addError(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("NO_ESCAPE_VAL"));
                return null;
            }

            if (rawValue.equalsIgnoreCase(OFF)) {
                return OFF;
            }

            if (rawValue.equalsIgnoreCase(ON)) {
                return DEFAULT_ESCAPE;
            }

            String normalizedValue = normalizeEscapeToken(rawValue, context);
            if (normalizedValue == null) {
                return null;
            }
            return normalizedValue;
        }

        @Override
        public String getFormat(Locale locale) {
            return "\\|c|OFF|ON";
        }

        @Override
        public String toString(String transformedValue) {
            return transformedValue;
        }

        private String normalizeEscapeToken(String rawValue, TransformContext context) {
            String value = rawValue;
            // A quote character can only be given in these quoted forms, checked before stripping:
            // doubled inside double quotes or wrapped in the other quote; stripping alone would
            // leave input the checks below refuse.
            if (value.equals("\"\"\"\"") || value.equals("'\"'")) {
                return "\"";
            }
            if (value.equals("''''") || value.equals("\"'\"")) {
                return "'";
            }

            value = removeQuotes(value);
            // Length is checked after stripping one matching pair of quotes, so "'#'" passes as
            // "#" while "ab" fails with a message naming the value.
            if (value.length() > 1) {
                context.addError(MessageFormat.format(
                        oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("ONE_CHARACTER"), value));
                return null;
            }
            if (value.equals("") || value.equals("\"") || value.equals("'")) {
                context.addError(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("INVALID_ESCAPE"));
                return null;
            }
            // Groups as whitespace, or word character that is not underscore, or digit, so
            // letters, digits and whitespace are refused while underscore is allowed; matches
            // tests the whole one-character string.
            if (value.matches("^\\s") || value.matches("^\\w") && !value.startsWith("_") || value.matches("^\\d")) {
                context.addError(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("NOT_ALHA_OR_WHITE"));
                return null;
            }
            return value.substring(0, 1);
        }

        /**
         * Strips one outer pair only when both ends carry the same quote; a lone quote has length
         * 1 and is returned unchanged.
         */
        private String removeQuotes(String value) {
            if (value.startsWith("'") && value.endsWith("'") && value.length() >= 2) {
                return value.substring(1, value.length() - 1);
            }
            if (value.startsWith("\"") && value.endsWith("\"") && value.length() >= 2) {
                return value.substring(1, value.length() - 1);
            }
            return value;
        }
    }
}
