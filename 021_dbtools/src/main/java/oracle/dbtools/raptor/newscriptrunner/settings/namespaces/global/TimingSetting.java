/*
 * Times commands while the global timing setting is on. beginWatcher clears the context's last
 * TIMINGELAPSED value and, for commands that qualify, stores a start time in milliseconds on the
 * command. endWatcher uses that start time to work out the elapsed time, publishes it under
 * TIMINGELAPSED, prints the localised message and clears the start. The start time lives on the
 * command, so begin and end must be given the same command. If no start was recorded, end does
 * nothing.
 */
package oracle.dbtools.raptor.newscriptrunner.settings.namespaces.global;

import java.text.MessageFormat;

import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerDbArb;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingsContext;

final class TimingSetting {

    /**
     * isTimingEnabled reads this path; it has to match the path the global timing setting is
     * stored under.
     */
    private static final SettingPath SETTING_PATH = SettingPath.of("global", "timing");
    /**
     * Command property key shared by beginWatcher and endWatcher.
     */
    private static final String TIMING_START = "TIMING_START";

    private TimingSetting() {
    }

    static boolean isWatcherActive(SettingsContext settingsContext) {
        // Active for every context; whether a command is actually timed is decided in
        // beginWatcher.
        return true;
    }

    static boolean beginWatcher(SettingsContext settingsContext,
                                SettingPath settingPath,
                                Object value) {
        ScriptRunnerContext ctx = settingsContext.getScriptRunnerContext();
        // Cleared before each command, so an untimed command does not leave an earlier command's
        // elapsed time visible.
        ctx.getProperties().remove("TIMINGELAPSED");
        if (isTimingEnabled(ctx) && isTimedCommand(settingsContext.getCommand())) {
            // The long is boxed to Long, which is the type endWatcher checks for.
            settingsContext.getCommand().setProperty(TIMING_START, System.currentTimeMillis());
        }
        return true;
    }

    static boolean endWatcher(SettingsContext settingsContext,
                              SettingPath settingPath,
                              Object value) {
        ISQLCommand command = settingsContext.getCommand();
        Object startValue = command.getProperty(TIMING_START);
        // No start time means timing was off, the command was not timed, or it was already
        // reported.
        if (!(startValue instanceof Long)) {
            return true;
        }
        long elapsedMillis = System.currentTimeMillis() - (Long) startValue;
        String formattedTime = formatElapsedTime(elapsedMillis);
        ScriptRunnerContext ctx = settingsContext.getScriptRunnerContext();
        ctx.putProperty("TIMINGELAPSED", formattedTime);
        String message = MessageFormat.format(
            ScriptRunnerDbArb.getString("TIMINGELAPSED"),
            formattedTime
        );
        ctx.writeln(message);
        // Clearing the start makes a second endWatcher call on the same command a no-op instead of
        // a second report.
        command.setProperty(TIMING_START, null);
        return true;
    }

    private static boolean isTimingEnabled(ScriptRunnerContext ctx) {
        Settings settings = ctx.getService(Settings.class);
        // A missing Settings service, or any value other than Boolean.TRUE, means timing is off.
        return settings != null && Boolean.TRUE.equals(settings.getSettingValue(SETTING_PATH));
    }

    private static boolean isTimedCommand(ISQLCommand cmd) {
        SQLCommand.StmtType stmtClass = cmd.getStmtClass();
        SQLCommand.StmtSubType stmtSubType = cmd.getStmtSubType();
        // DESCRIBE is excluded before any other test, so even a TIMING property of TRUE cannot get
        // it timed.
        if (stmtSubType == SQLCommand.StmtSubType.G_S_DESCRIBE) {
            return false;
        }
        // Timed commands are PL/SQL, SQL, the SQL*Plus EXECUTE, @ and START commands, and any
        // command whose TIMING property is TRUE.
        return stmtClass == SQLCommand.StmtType.G_C_PLSQL
            || stmtClass == SQLCommand.StmtType.G_C_SQL
            || (stmtClass == SQLCommand.StmtType.G_C_SQLPLUS
                && (stmtSubType == SQLCommand.StmtSubType.G_S_EXECUTE
                    || stmtSubType == SQLCommand.StmtSubType.G_S_AT
                    || stmtSubType == SQLCommand.StmtSubType.G_S_START)
            || Boolean.TRUE.equals(cmd.getProperty("TIMING")));
    }

    /**
     * Splits milliseconds into h:m:s.ms. For example, 3723045 gives 45 ms and 3723 s; 3723 s is 62
     * min and 3 s; 62 min is 1 h and 2 min, so the result is "01:02:03.045". Hours widen beyond
     * two digits when needed.
     */
    private static String formatElapsedTime(long elapsedMillis) {
        long milliseconds = elapsedMillis % 1000L;
        long seconds = elapsedMillis / 1000L;
        long minutes = seconds / 60L;
        seconds = seconds % 60L;
        long hours = minutes / 60L;
        minutes = minutes % 60L;
        return String.format("%02d:%02d:%02d.%03d", hours, minutes, seconds, milliseconds);
    }
}
