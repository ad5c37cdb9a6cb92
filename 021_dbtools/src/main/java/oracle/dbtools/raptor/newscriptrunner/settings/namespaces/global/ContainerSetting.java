/*
 * Reads the current container name or container ID from the open connection and formats it for
 * display. refresh picks which one to read from the last segment of the setting path. It returns
 * an empty Optional when nothing can be read: an excluded connection class, no Oracle connection,
 * a database older than 12.1, or a SQLException. formatShowValue prints the value under a header
 * built from the same path segment.
 */
package oracle.dbtools.raptor.newscriptrunner.settings.namespaces.global;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;
import java.util.Optional;

import oracle.dbtools.common.utils.Version;
import oracle.dbtools.db.DefaultConnectionIdentifier;
import oracle.dbtools.db.UserContext;
import oracle.dbtools.db.VersionTracker;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerDbArb;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingsContext;
import oracle.dbtools.util.Logger;
import oracle.jdbc.OracleConnection;

final class ContainerSetting {

    /**
     * Longer values are cut to these lengths: 128 characters for the name and 30 for the ID.
     */
    private static final int MAX_CON_NAME_LENGTH = 128;
    private static final int MAX_CON_ID_LENGTH = 30;

    private ContainerSetting() {
    }

    static Optional<Object> refresh(SettingsContext settingsContext, SettingPath path) {
        ScriptRunnerContext context = settingsContext.getScriptRunnerContext();
        Connection connection = context.getCurrentConnection();
        if (connection != null && connection.getClass().getName().equals("oracle.nucleo.jdbc.impl.NucleoConnectionImpl")) {
            context.writeln(Messages.getString("CONTAINER_NOT_SUPPORTED"));
            return Optional.empty();
        }
        // Clears the last error message first, so an earlier failure is not reported for this
        // refresh. The version branch below sets it again.
        context.putProperty("sqldev.last.err.message.forsqlcode", null);
        if (!(connection instanceof OracleConnection)) {
            // The not-connected notice is written only when the nolog property is exactly
            // Boolean.TRUE; otherwise the refresh returns empty without output.
            if (Boolean.TRUE.equals(context.getProperty("script.runner.sqlplus.nolog"))) {
                context.writeln(ScriptRunnerDbArb.getString("NOT_CONNECTED"));
            }
            return Optional.empty();
        }
        try {
            // A version below 12.1 produces a message that goes to the output, to the last-error
            // property and to the error log along with the command's SQL.
            if (VersionTracker.getDbVersion(DefaultConnectionIdentifier.createIdentifier(connection)).compareTo(new Version("12.1")) < 0) {
                String message = Messages.getString("CONTAINER_VERSION_TOO_LOW");
                context.writeln(message);
                context.putProperty("sqldev.last.err.message.forsqlcode", message);
                context.errorLog(context.getSourceRef(), message, settingsContext.getCommand().getSql());
                return Optional.empty();
            }
            boolean containerId = "con_id".equals(path.last());
            String value = containerId ? UserContext.of(connection).containerId() : UserContext.of(connection).containerName();
            // A null result becomes an empty string, which formatShowValue shows as the no-result
            // message.
            if (value == null) {
                return Optional.of("");
            }
            int maximumLength = containerId ? MAX_CON_ID_LENGTH : MAX_CON_NAME_LENGTH;
            // Example: a 40-character ID is trimmed to its first 30 characters, and shorter values
            // pass unchanged.
            return Optional.of(value.length() > maximumLength ? value.substring(0, maximumLength) : value);
        } catch (SQLException e) {
            Logger.warn(ContainerSetting.class, e);
            return Optional.empty();
        }
    }

    static String formatShowValue(SettingsContext settingsContext, SettingPath path, Object value) {
        String header = path.last().toUpperCase(Locale.ROOT) + " ";
        String containerValue = String.valueOf(value);
        // Example: a path ending con_name with value PDB1 shows CON_NAME, then a line of 30
        // dashes, then PDB1.
        return containerValue.isEmpty() ? header + Messages.getString("CONTAINER_NO_RESULT") : header + "\n------------------------------\n" + containerValue;
    }
}
