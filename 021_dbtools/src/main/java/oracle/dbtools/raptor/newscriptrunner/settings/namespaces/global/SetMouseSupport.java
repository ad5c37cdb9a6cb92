/*
 * Supplies the set handler and the show and store formatters for the mouse-support setting.
 * handleSetMouse passes the boolean to the console reader and throws when enabling cannot take
 * effect. showFormat reports the value held in Settings, and storeFormat writes a replayable set
 * line for the value it is given.
 */
package oracle.dbtools.raptor.newscriptrunner.settings.namespaces.global;

import java.text.MessageFormat;

import oracle.dbtools.raptor.newscriptrunner.console.IConsoleReader;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingsContext;

/**
 * Capability-owned mouse-support behavior for the global namespace.
 */
public final class SetMouseSupport {

    static final String UNSUPPORTED_TERMINAL_MESSAGE =
        "Mouse support is not available in this terminal.";

    private SetMouseSupport() {
    }

    static boolean handleSetMouse(SettingsContext settingsContext,
                                  SettingPath settingPath,
                                  Object value) {
        // The value must be a Boolean: a null throws NullPointerException on unboxing and any
        // other type throws ClassCastException.
        boolean enabled = (Boolean) value;
        IConsoleReader reader = settingsContext
            .getScriptRunnerContext()
            .getSQLPlusConsoleReader();
        // With no console reader, turning mouse support off succeeds as a no-op and turning it on
        // fails.
        if (reader == null) {
            if (enabled) {
                throw new IllegalStateException(UNSUPPORTED_TERMINAL_MESSAGE);
            }
            return true;
        }
        // The reader says whether the change took; a failed enable throws, but a failed disable
        // just returns false.
        boolean applied = reader.setMouseSupport(enabled);
        if (enabled && !applied) {
            throw new IllegalStateException(UNSUPPORTED_TERMINAL_MESSAGE);
        }
        return applied;
    }

    static String showFormat(SettingsContext settingsContext,
                             SettingPath settingPath,
                             Object value) {
        // Reads the stored setting rather than the value argument; a missing or non-TRUE value
        // shows as off.
        boolean enabled = Boolean.TRUE.equals(
            settingsContext.getScriptRunnerContext().getService(Settings.class)
                .getSettingValue(settingPath));
        return "MOUSE SUPPORT: " + (enabled ? "on" : "off");
    }

    static String storeFormat(SettingsContext settingsContext,
                              SettingPath settingPath,
                              Object value) {
        String token = ((Boolean) value).booleanValue() ? "on" : "off";
        // Produces a line such as "set <path> on" followed by a newline, with the path written
        // through its toString.
        return MessageFormat.format("set {0} {1}\n", settingPath, token);
    }
}
