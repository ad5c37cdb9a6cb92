package oracle.dbtools.raptor.newscriptrunner;

import java.util.Locale;

import oracle.dbtools.raptor.newscriptrunner.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.settings.Settings;

/**
 * Applies SET ERRORDETAILS {OFF|ON|VERBOSE} to a database error message before it is shown: OFF
 * keeps only the error lines (no "Help:"/"More Details" links), ON and VERBOSE keep the message as
 * the database gave it.
 */
public final class ErrorDetailsPolicy {

    private static final SettingPath SETTING_PATH = SettingPath.of("global", "errordetails");

    private ErrorDetailsPolicy() {
    }

    public static String getMode(ScriptRunnerContext ctx) {
        if (ctx != null) {
            try {
                Settings settings = ctx.getService(Settings.class);
                Object v = settings == null ? null : settings.getSettingValue(SETTING_PATH);
                if (v != null) {
                    // Upper-cased, so "off" and "Off" both select OFF.
                    return v.toString().toUpperCase(Locale.US);
                }
            } catch (RuntimeException e) {
                // fall through to the default
            }
        }
        // No context, no Settings service, no stored value or a failing lookup all give ON, which
        // leaves messages unchanged.
        return "ON";
    }

    public static String format(String message, ScriptRunnerContext ctx) {
        if (message == null) {
            return null;
        }
        if (!"OFF".equals(getMode(ctx))) {
            return message;
        }
        StringBuilder sb = new StringBuilder();
        // The -1 limit keeps trailing empty lines, so only the dropped link lines change the
        // layout.
        for (String line : message.split("\n", -1)) {
            String t = line.trim().toLowerCase(Locale.US);
            // Lines are matched trimmed and in lower case, so indented or "HELP:" lines are
            // dropped too.
            if (t.startsWith("help:") || t.startsWith("more details") || t.startsWith("https://docs.oracle.com/error-help")) {
                continue;
            }
            // Newlines go only between kept lines, so a message made only of link lines gives an
            // empty string.
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(line);
        }
        return sb.toString();
    }
}
