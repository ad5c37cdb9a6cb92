/*
 * Validates and displays the block terminator value. BlockTerminatorTransformer turns raw input
 * into a stored value. When asked, it first offers ON and OFF completions. It then returns
 * lowercase "on" or "off" or the single accepted character, or it records an error and returns
 * null. formatShowValue turns a stored value back into display text, so it expects values the
 * transformer produced.
 */
package oracle.dbtools.raptor.newscriptrunner.settings.namespaces.global;

import java.text.MessageFormat;
import java.util.Locale;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingMessages;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

/**
 * Formatting and validation for the BLOCKTERMINATOR setting.
 * Accepts ON, OFF or a single character that is neither alphanumeric nor whitespace.
 */
public final class BlockTerminatorSetting {
    public static final String SETTING_NAME = "blockterminator";

    private static final String ON_VALUE = "on";
    private static final String OFF_VALUE = "off";
    private static final String DEFAULT_VALUE = ".";

    private BlockTerminatorSetting() {
        // Utility class
    }

    /**
     * The cast is unchecked, so value must be a String. ON and OFF match case-insensitively and
     * are shown uppercased, e.g. "off" gives "blockterminator OFF". The default "." and any other
     * character go to formatCharacter.
     */
    static String formatShowValue(Object value) {
        String stringValue = (String) value;
        if (DEFAULT_VALUE.equals(stringValue)) {
            return formatCharacter(stringValue);
        }
        if (OFF_VALUE.equalsIgnoreCase(stringValue) || ON_VALUE.equalsIgnoreCase(stringValue)) {
            return SETTING_NAME + " " + stringValue.toUpperCase(Locale.ROOT);
        }
        return formatCharacter(stringValue);
    }

    /**
     * Needs a non-empty value, since only charAt(0) is converted to hex: "." gives blockterminator
     * "." (hex 2e).
     */
    private static String formatCharacter(String value) {
        return SETTING_NAME + " \"" + value + "\" (hex " + Integer.toHexString(value.charAt(0)) + ")";
    }

    static final class BlockTerminatorTransformer implements Transformer<String, String> {
        @Override
        public String transform(String rawValue, TransformContext context, Environment environment) {
            // Completions are offered before any validation, so a null or blank prefix still lists
            // both ON and OFF.
            if (context.requiresCompletions()) {
                addCompletions(rawValue, context);
            }
            if (rawValue == null || rawValue.isBlank()) {
                context.addError(SettingMessages.getString("SP_STRING_EXPECTED"));
                return null;
            }
            // Keywords are returned in lowercase whatever the input case, so "On" is stored as
            // "on" and shown uppercased later.
            if (ON_VALUE.equalsIgnoreCase(rawValue)) {
                return ON_VALUE;
            }
            if (OFF_VALUE.equalsIgnoreCase(rawValue)) {
                return OFF_VALUE;
            }
            // This runs after the keyword checks, so ON and OFF are not rejected as too long; "##"
            // fails here.
            if (rawValue.length() > 1) {
                context.addError(MessageFormat.format(SettingMessages.getString("SP_BLOCKTERMINATOR_TOO_LONG"), rawValue));
                return null;
            }
            char character = rawValue.charAt(0);
            // Only one non-alphanumeric, non-whitespace character survives, e.g. "#" is returned
            // unchanged while "a" or "5" is rejected.
            if (Character.isLetterOrDigit(character) || Character.isWhitespace(character)) {
                context.addError(SettingMessages.getString("SP_BLOCKTERMINATOR_ALPHANUMERIC_OR_WHITESPACE"));
                return null;
            }
            return rawValue;
        }

        @Override
        public String getFormat(Locale locale) {
            return ".|c|ON|OFF";
        }

        @Override
        public String toString(String transformedValue) {
            return transformedValue;
        }

        private void addCompletions(String rawValue, TransformContext context) {
            // The prefix is lowercased to compare against the lowercase constants: "o" matches
            // both keywords, "of" only OFF, and "x" neither.
            String requestedPrefix = rawValue == null ? "" : rawValue.toLowerCase(Locale.ROOT);
            if (ON_VALUE.startsWith(requestedPrefix)) {
                context.addCompletion(new CompletionItem(ON_VALUE.toUpperCase(Locale.ROOT), CompletionItem.Type.KEYWORD).entry);
            }
            if (OFF_VALUE.startsWith(requestedPrefix)) {
                context.addCompletion(new CompletionItem(OFF_VALUE.toUpperCase(Locale.ROOT), CompletionItem.Type.KEYWORD).entry);
            }
        }
    }
}
