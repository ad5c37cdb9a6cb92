/*
 * Loads the global metadata and logs the configured OCI API authentication method, adding the
 * config file and profile name when the method is API_KEY.
 */
package oracle.dbtools.extension.rcv.workflows;

import java.sql.Connection;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.models.GlobalMetadata;
import oracle.dbtools.extension.rcv.models.OCIAuthentication;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public class ShowAuthentication extends Workflow<Void> {

    private ShowAuthentication(Connection conn, ScriptRunnerContext ctx) {
        super(RCVCommand.SubCommand.SHOW_AUTHENTICATION, conn, ctx);
    }

    public static class Builder extends Workflow.Builder<Builder> {
        private ShowAuthentication showAuthentication;

        public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
            super(command, conn, context);
            this.showAuthentication = new ShowAuthentication(conn, context);
        }

        public Builder(Connection conn, ScriptRunnerContext context) {
            super(conn, context);
            this.showAuthentication = new ShowAuthentication(conn, context);
        }

        @Override
        public ShowAuthentication build() {
            return this.showAuthentication;
        }

        @Override
        public Builder self() {
            return this;
        }
    }

    @Override
    public Void run() {
        WorkflowLogger logger = getLogger();
        logger.info("Log file: " + logger.getLogFile());

        GlobalMetadata globalMetadata = GlobalMetadata.load();
        OCIAuthentication authentication = globalMetadata.getAuthentication();
        // With no authentication stored, nothing is logged beyond the log file path and run()
        // returns normally.
        if (authentication != null) {
            logger.log(Level.INFO, "OCI API Authentication Method: " + authentication.getMethod());
        }
        // The config file and profile name are logged only for API_KEY, the one method shown here
        // that reads its settings from a config file profile.
        if (authentication != null && authentication.getMethod().equals(OCIAuthentication.Method.API_KEY)) {
            logger.log(Level.INFO, "\t OCI Config File: " + authentication.getConfigFile());
            logger.log(Level.INFO, "\t Profile Name: " + authentication.getProfileName());
        }

        // Returns null because the workflow's result type is Void; its whole output is the log.
        return null;
    }

}
