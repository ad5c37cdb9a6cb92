/*
 * Prints bind variable values after each statement while AUTOPRINT is on. isWatcherActive gates
 * handleEndWatcher, which finds the bind names in the statement text and prints those found in the
 * context's variable map.
 */
package oracle.dbtools.raptor.newscriptrunner.settings.namespaces.global;

import java.util.List;
import java.util.Map;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingsContext;
import oracle.dbtools.raptor.query.Bind;

final class AutoPrintSetting {
    private AutoPrintSetting() {
    }

    static boolean isWatcherActive(final SettingsContext context) {
        final Settings settings = context.getScriptRunnerContext().getService(Settings.class);
        return settings != null && Boolean.TRUE.equals(settings.getSettingValue(SettingPath.of("autoprint")));
    }

    static boolean handleEndWatcher(
            final SettingsContext context,
            final SettingPath settingPath,
            final Object value
    ) {
        printBindValues(context.getScriptRunnerContext(), context.getCommand());
        return true;
    }

    private static void printBindValues(final ScriptRunnerContext ctx, final ISQLCommand cmd) {
        final List<String> names = DBUtil.getBindNames(cmd.getSql(), true);
        if (names == null || names.isEmpty()) {
            return;
        }
        final Map<String, Bind> bindMap = ctx.getVarMap();
        if (bindMap == null || bindMap.isEmpty()) {
            return;
        }
        for (final String name : names) {
            // Names are upper-cased before lookup, so the map is expected to be keyed in upper
            // case. Names not in the map are skipped.
            final String upperName = name.toUpperCase();
            if (bindMap.containsKey(upperName)) {
                final Bind bind = bindMap.get(upperName);
                printBindValue(ctx, upperName, bind.getValue(), bind.getType());
            }
        }
    }

    private static void printBindValue(
            final ScriptRunnerContext ctx,
            final String name,
            final String value,
            final String bindType
    ) {
        // A null value prints the name over a fixed six-dash line and no value line.
        if (value == null) {
            ctx.writeln(name);
            ctx.writeln("------");
            return;
        }
        // REFCURSOR values print without a heading. For other types, the dash line matches the
        // value's length: "42" gets "--".
        if (!"REFCURSOR".equals(bindType)) {
            ctx.writeln(name);
            ctx.writeln("-".repeat(value.length()));
        }
        ctx.writeln(value);
    }
}
