/*
 * Handles the concat setting, a single character or OFF. ConcatTransformer validates user input
 * and returns "OFF", the default "." for ON, or one accepted character. applyConcatSetting pushes
 * the stored value into the script runner context as the substitution terminate character.
 * formatShowValue and formatStoreValue render the same value for display and as a set command. The
 * apply and format methods treat any value other than OFF as a character and use only its first
 * character.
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

final class ConcatSetting {

    static final String OFF = "OFF";
    static final String ON = "ON";
    static final String DEFAULT_CONCAT = ".";

    private ConcatSetting() {
    }

    /**
     * OFF in any case clears the terminate character with null; any other value installs its first
     * character, e.g. "#" sets '#'. The result is always true.
     */
    static boolean applyConcatSetting(SettingsContext settingsContext, SettingPath settingPath, Object value) {
        ScriptRunnerContext ctx = settingsContext.getScriptRunnerContext();
        String normalizedValue = String.valueOf(value);
        if (OFF.equalsIgnoreCase(normalizedValue)) {
            ctx.setSubstitutionTerminateChar(null);
        } else {
            ctx.setSubstitutionTerminateChar(normalizedValue.charAt(0));
        }
        return true;
    }

    /**
     * Example: "#" is shown as concat "#" (hex 23), and off in any case prints concat OFF.
     */
    static String formatShowValue(SettingsContext settingsContext, SettingPath settingPath, Object value) {
        String normalizedValue = String.valueOf(value);
        if (OFF.equalsIgnoreCase(normalizedValue)) {
            return "concat OFF";
        }
        char concatChar = normalizedValue.charAt(0);
        return MessageFormat.format("concat \"{0}\" (hex {1})", concatChar,
                Integer.toHexString(concatChar).toLowerCase(Locale.ROOT));
    }

    /**
     * Produces a command that restores the value, e.g. "set concat ." for the default.
     */
    static String formatStoreValue(SettingsContext settingsContext, SettingPath settingPath, Object value) {
        String normalizedValue = String.valueOf(value);
        if (OFF.equalsIgnoreCase(normalizedValue)) {
            return "set concat OFF";
        }
        return "set concat " + normalizedValue;
    }

    static final class ConcatTransformer implements Transformer<String, String> {
        @Override
        public String transform(String rawValue, TransformContext context, Environment environment) {
            // Empty input is rejected before keyword matching. The keyword checks are
            // case-insensitive and return canonical values, so "on" becomes ".".
            if (rawValue == null || rawValue.isEmpty()) {
                context.addError(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("NO_ESCAPE_VAL"));
                return null;
            }
            if (rawValue.equalsIgnoreCase(OFF)) {
                return OFF;
            }
            if (rawValue.equalsIgnoreCase(ON)) {
                // ON selects the default concat character
                return DEFAULT_CONCAT;
            }
            return normalizeConcatToken(rawValue, context);
        }

        @Override
        public String getFormat(Locale locale) {
            return ".|c|OFF|ON";
        }

        @Override
        public String toString(String transformedValue) {
            return transformedValue;
        }

        private String normalizeConcatToken(String rawValue, TransformContext context) {
            String value = rawValue;
            // Quote characters need these forms because removeQuotes would otherwise leave an
            // empty value or a lone quote. """" or '"' gives a double quote; '''' or "'" gives a
            // single quote.
            if (value.equals("\"\"\"\"") || value.equals("'\"'")) { // quoted double quote character
                return "\"";
            }
            if (value.equals("''''") || value.equals("\"'\"")) { // quoted single quote character
                return "'";
            }
            // One enclosing pair of matching quotes is stripped, so '#' becomes #. A value like ab
            // or 'ab' then fails the length check.
            value = removeQuotes(value);
            if (value.length() > 1) {
                context.addError(MessageFormat.format(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("ONE_CHARACTER"), value));
                return null;
            }
            // Catches '' and "", which strip to empty. Also catches a lone quote, which
            // removeQuotes leaves alone because it needs at least two characters.
            if (value.equals("") || value.equals("\"") || value.equals("'")) { // empty value or a lone quote character
                context.addError(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("INVALID_ESCAPE"));
                return null;
            }
            // The value has exactly one character here, so each pattern tests that character
            // alone. Whitespace, letters and digits are rejected, but underscore is allowed even
            // though it is a word character.
            if (value.matches("^\\s") || (value.matches("^\\w") && !value.startsWith("_")) || value.matches("^\\d")) {
                context.addError(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("NOT_ALHA_OR_WHITE"));
                return null;
            }
            // Since value has exactly one character, this returns it unchanged.
            return value.substring(0, 1);
        }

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
