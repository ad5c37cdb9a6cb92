/*
 * Handles the heading separator setting: the transformer turns input into either the word OFF or
 * one separator character, with ON meaning the default bar, and toString maps the default back to
 * ON; formatShowValue renders OFF plainly or the character with its lowercase hex code.
 */
package oracle.dbtools.raptor.newscriptrunner.settings.namespaces.global;

import java.text.MessageFormat;
import java.util.Locale;

import oracle.dbtools.raptor.newscriptrunner.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingsContext;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

final class HeadsepSetting {

    static final String OFF = "OFF";
    static final String ON = "ON";
    static final String DEFAULT_SEPARATOR = "|";

    private HeadsepSetting() {
    }

    static String formatShowValue(SettingsContext settingsContext, SettingPath settingPath, Object value) {
        String normalizedValue = String.valueOf(value);
        if (OFF.equalsIgnoreCase(normalizedValue)) {
            return "headsep OFF";
        }
        // Expects a non-empty value, as the transformer produces; e.g. "|" shows as headsep "|"
        // (hex 7c).
        return MessageFormat.format("headsep \"{0}\" (hex {1})", normalizedValue, Integer.toHexString(normalizedValue.charAt(0)).toLowerCase(Locale.ROOT));
    }

    static final class HeadsepTransformer implements Transformer<String, String> {

        @Override
        public String transform(String rawValue, TransformContext context, Environment environment) {
            if (rawValue == null || rawValue.isEmpty()) {
                context.addError(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("SetHeadsep.10"));
                return null;
            }

            // ON and OFF are matched before the length test, so these keywords are not rejected as
            // longer than one character.
            if (rawValue.equalsIgnoreCase(ON)) {
                return DEFAULT_SEPARATOR;
            }

            if (rawValue.equalsIgnoreCase(OFF)) {
                return OFF;
            }

            String separator = rawValue;
            if (separator.length() > 1) {
                context.addError(MessageFormat.format(
                        oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("SetHeadsep.7"), separator));
                return null;
            }
            // Word characters (letters, digits, underscore) and whitespace cannot be separators;
            // unlike the escape setting, underscore is refused here as well.
            if (separator.isEmpty() || separator.matches("\\w") || separator.matches("\\s")) {
                context.addError(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("SetHeadsep.8"));
                return null;
            }
            return separator;
        }

        @Override
        public String getFormat(Locale locale) {
            return "||c|ON|OFF";
        }

        @Override
        public String toString(String transformedValue) {
            // Because ON is stored as "|", an explicit "|" also reads back as ON.
            return DEFAULT_SEPARATOR.equals(transformedValue) ? ON : transformedValue;
        }
    }
}
