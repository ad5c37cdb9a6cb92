/*
 * Implements the AUTOCOMMIT setting and the per-statement watcher that commits after DML when it
 * is on. Values are Longs: ON (-1) commits after every qualifying statement, OFF (-2) or 0
 * disables it, and N commits after every Nth one. The watcher reads the mode from the context
 * property "autocommit" and keeps its count in "script.runner.autocommit.counter". apply and the
 * watcher's commit and rollback branches reset that count. beginWatcher clears an error flag that,
 * when set, stops endWatcher from committing.
 */
package oracle.dbtools.raptor.newscriptrunner.settings.namespaces.global;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.db.LockManager;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerDbArb;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.settings.Settings;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingsContext;
import oracle.dbtools.raptor.newscriptrunner.settings.namespaces.feedback.FeedbackNamespace;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.Transformer;

public final class AutoCommitSetting {
    private static final Logger LOGGER = Logger.getLogger(AutoCommitSetting.class.getName());

    public static final String SETTING_NAME = "autocommit";
    public static final SettingPath SETTING_PATH = SettingPath.of(SETTING_NAME);
    public static final Long ON = -1L;
    public static final Long OFF = -2L;
    static final long MAX_INTERVAL = 2_000_000_000L;

    private AutoCommitSetting() {
    }

   
    /**
     * Returns false, leaving the counter alone, when SET AUTOCOMMIT runs without a login. In every
     * other case it resets the counter so a new interval starts from zero.
     */
    static boolean apply(
            final SettingsContext context,
            final SettingPath settingPath,
            final Object value
    ) {
    	ScriptRunnerContext ctx = context.getScriptRunnerContext();
		ISQLCommand cmd = context.getCommand();
		//we don't just turn on autocommit if nolog.
		if (Boolean.TRUE.equals(ctx.getProperty("script.runner.sqlplus.nolog"))) {
			if (cmd != null && cmd.getStmtSubType()==SQLCommand.StmtSubType.G_S_SET_AUTOCOMMIT) {
				return false;
			}
		}
        ctx.putProperty("script.runner.autocommit.counter", 0L);
        return true;
    }

    static boolean handleSet(
            final SettingsContext context,
            final SettingPath settingPath,
            final Object value
    ) {
        final ScriptRunnerContext ctx = context.getScriptRunnerContext();
        final Connection conn = ctx.getCurrentConnection();

        // Acts only for commands that carry a "prop_file_string" property and only when a
        // connection exists.
        if (context.getCommand().getProperty("prop_file_string") == null) {
            return true;
        }
        if(conn ==null)
        	return true;
	    try {
			// If the JDBC connection already auto-commits, the setting is forced OFF and a message
			// says so. A failure to read that state is only logged.
			if (conn.getAutoCommit()) {
			    ctx.writeln(Messages.getString("SCRIPT_AUTOCOMMIT_FORCED_OFF_CONNECTION_AUTOCOMMIT_ON"));
			    ctx.getService(Settings.class).setValue(settingPath, OFF);
			}
		} catch (SQLException e) {
			LOGGER.log(Level.WARNING, "Unable to read connection autocommit state", e);
		}
        return true;
    }

    static boolean beginWatcher(
            final SettingsContext context,
            final SettingPath settingPath,
            final Object value
    ) {
        context.getScriptRunnerContext().putProperty("script.runner.autocommit.errorFlag", false);
        return true;
    }

    static boolean endWatcher(
            final SettingsContext context,
            final SettingPath settingPath,
            final Object value
    ) {
        final ScriptRunnerContext ctx = context.getScriptRunnerContext();
        if (Boolean.TRUE.equals(ctx.getProperty("script.runner.sqlplus.nolog"))) {
            return true;
        }
        final Long autocommit = (Long) ctx.getProperty("autocommit");
        // OFF and 0 both disable the watcher; this test must come before the statement-type
        // switch.
        if (OFF.equals(autocommit) || autocommit == 0) {
            return true;
        }

        final ISQLCommand cmd = context.getCommand();
        switch (cmd.getStmtSubType()) {
            case G_S_INSERT:
            case G_S_UPDATE:
            case G_S_DELETE:
            case G_S_EXECUTE:
            case G_S_BEGIN:
                // The error flag (cleared by beginWatcher) suppresses both the commit and the
                // counting for this statement.
                if (Boolean.TRUE.equals(ctx.getProperty("script.runner.autocommit.errorFlag"))) {
                    return true;
                }
                if (ON.equals(autocommit)) {
                	commit(ctx);
                } else {
                    // Example: with autocommit 3, the first two qualifying statements store counts
                    // 1 and 2, and the third reaches 3, commits and stores 0.
                    final Long counter = ((Long) ctx.getProperty("script.runner.autocommit.counter")) + 1L;
                    if (autocommit.equals(counter)) {
                        ctx.putProperty("script.runner.autocommit.counter", 0L);
                        commit(ctx);
                    } else {
                        ctx.putProperty("script.runner.autocommit.counter", counter);
                    }
                }
                return true;
            case G_S_SET_AUTOCOMMIT:
            case G_S_COMMIT:
            case G_S_ROLLBACK_PLUS:
            case G_S_ROLLBACK_SQL:
                // An explicit commit, a rollback or a new SET AUTOCOMMIT starts the interval count
                // again.
                ctx.putProperty("script.runner.autocommit.counter", 0L);
                return true;
            default:
                return true;
        }
    }

    static String formatShowValue(
            final SettingsContext context,
            final SettingPath settingPath,
            final Object value
    ) {
        final Long autocommit = (Long) value;
        // 1 shows the same as ON, and 0 the same as OFF, matching the transformer's toString.
        if (ON.equals(autocommit) || autocommit == 1L) {
            return "autocommit IMMEDIATE";
        }
        if (OFF.equals(autocommit) || autocommit == 0L) {
            return "autocommit OFF";
        }
        return Messages.format("SHOWAUTOCOMMITEVERYN", "AUTOCOMMIT ON", autocommit);
    }

    static boolean isWatcherActive(final SettingsContext context) {
        final Long value = (Long) context.getScriptRunnerContext().getProperty("autocommit");
        return !OFF.equals(value) && value.longValue() != 0L;
    }

    private static void commit(final ScriptRunnerContext ctx) {
        final Connection conn = ctx.getCurrentConnection();
        if (conn == null) {
            ctx.writeln(ScriptRunnerDbArb.getString("NOT_CONNECTED"));
            return;
        }
        boolean locked = false;
        try {
            // If the lock is not obtained, no commit happens and nothing is printed.
            locked = LockManager.lock(conn);
            if (locked) {
                conn.commit();
                // COMMIT_COMPLETE is printed unless feedback is off.
                if (ctx.getFeedback() != FeedbackNamespace.FEEDBACK_OFF) {
                    ctx.writeln(Messages.getString("COMMIT_COMPLETE"));
                }
            }
        } catch (SQLException e) {
            ctx.writeln(Messages.getString("COMMIT_FAILED"));
            ctx.writeln(e.getLocalizedMessage());
        } finally {
            if (locked) {
                LockManager.unlock(conn);
            }
        }
    }

    static final class AutoCommitTransformer implements Transformer<String, Long> {
        @Override
        public Long transform(
                final String rawValue,
                final TransformContext context,
                final Environment environment
        ) {
            // Null input is treated as empty text, which fails to parse and gets the
            // unknown-option error.
            final String text = rawValue == null ? "" : rawValue.trim();
            if (text.equalsIgnoreCase("off")) {
                return OFF;
            }
            if (text.equalsIgnoreCase("on") || text.equalsIgnoreCase("imm") || text.equalsIgnoreCase("immediate")) {
                return ON;
            }
            try {
                final long value = Long.parseLong(text);
                // Accepts 0 to MAX_INTERVAL. A negative number, such as "-1", is a range error, so
                // the ON/OFF codes cannot be typed directly.
                if (value < 0L || value > MAX_INTERVAL) {
                    context.addError(Messages.format("AUTO_COMMIT_RANGE", text));
                    return null;
                }
                return value;
            } catch (NumberFormatException nfeCm) {
                // Text that begins with a digit but does not parse, such as "12x" or a number too
                // large for a long, gets the number-format message; other text gets the
                // unknown-option message.
                if (!text.isEmpty() && Character.isDigit(text.charAt(0))) {
                    context.addError(Messages.getString("AUTO_COMMIT_NUMBER_FORMAT_EXCEPTION"));
                } else {
                    context.addError(Messages.format("SETUNKNOWN_AUTOCOMMIT_OPTION", text));
                }
                return null;
            }
        }

        @Override
        public String toString(final Long transformedValue) {
            if (transformedValue == null || OFF.equals(transformedValue) || transformedValue == 0L) {
                return "OFF";
            }
            if (ON.equals(transformedValue) || transformedValue == 1L) {
                return "ON";
            }
            return transformedValue.toString();
        }

        @Override
        public String getFormat(final Locale locale) {
            return "OFF|ON|IMM[EDIATE]|0 ... 2000000000";
        }
    }

    static final AutoCommitTransformer TRANSFORMER = new AutoCommitTransformer();
}
