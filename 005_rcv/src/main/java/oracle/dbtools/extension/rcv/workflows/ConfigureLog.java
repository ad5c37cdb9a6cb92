/*
 * Changes the extension's log level from a level name given by the user. The builder takes the
 * name either from the parsed LOG_LEVEL option or directly from its second constructor. run()
 * uppercases the name, maps it to a java.util.logging Level and hands that to LogManager. Any
 * other name only logs an error, and a null level does nothing.
 */
package oracle.dbtools.extension.rcv.workflows;

import java.sql.Connection;
import java.util.Map;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.logging.LogManager;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public class ConfigureLog extends Workflow<Void> {

    /**
     * Only these two names are accepted. Lookup ignores case because run() uppercases first, e.g.
     * "trace" becomes TRACE and maps to Level.FINEST.
     */
    private Map<String, Level> logLevels = Map.of("INFO", Level.FINE, "TRACE", Level.FINEST);
    private String level;

    private ConfigureLog(Connection conn, ScriptRunnerContext ctx) {
        super(RCVCommand.SubCommand.CONFIGURE_LOG, conn, ctx);
    }

    public static class Builder extends Workflow.Builder<Builder> {

        private ConfigureLog configureLog;

        public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
            super(command, conn, context);
            configureLog = new ConfigureLog(conn, context);
        }

        public Builder(Connection conn, ScriptRunnerContext context, String level) {
            super(conn, context);
            configureLog = new ConfigureLog(conn, context);
            configureLog.level = level;
        }

        @Override
        public ConfigureLog build() {
            ParsedCommand command = this.getParsedCommand();
            if (command != null) {
                // With a parsed command the level comes only from LOG_LEVEL. It is null when the
                // option is absent, and then run() changes nothing.
                configureLog.level = (String) command.getOptionValue(RCVOptions.Options.LOG_LEVEL);
            }

            return configureLog;
        }

        @Override
        public Builder self() {
            return this;
        }
    }

    @Override
    public Void run() {
        WorkflowLogger logger = this.getLogger();
        logger.info("Log file: " + logger.getLogFile());

        if (level != null) {
            logger.getLogger().log(Level.FINE, "Level: {0}", level);
            level = level.toUpperCase();
            if (logLevels.containsKey(level)) {
                LogManager.setLogLevel(logLevels.get(level));
                logger.log(Level.INFO, "Set log level to: " + level);
            } else {
                // An unknown name is only logged as SEVERE. No exception is thrown, so the command
                // returns normally and the level is unchanged.
                logger.log(Level.SEVERE, "Incorrect log level: " + level);
            }
        }
        return null;
    }
}
