/*
 * Runs an RMAN script that shows the database encryption setting and scans its output for the OFF
 * setting. The script is generated under the "scripts" folder of the agent base directory. RMAN
 * runs with the Oracle home looked up from DatabaseConfig by the database's unique name, and with
 * the SID from the metadata cache. It is started through executeWithRetryAsSys. A non-zero return
 * code gives FAIL and points the user to the log. Otherwise the result is PASS unless an OFF line
 * appears, so output without any setting line also passes.
 */
package oracle.dbtools.extension.rcv.check.health;

import java.io.File;
import java.sql.Connection;
import java.util.Objects;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.check.Check;
import oracle.dbtools.extension.rcv.check.CheckId;
import oracle.dbtools.extension.rcv.check.CheckResult;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.models.ConnectString;
import oracle.dbtools.extension.rcv.models.RMANScript;
import oracle.dbtools.extension.rcv.models.database.Database;
import oracle.dbtools.extension.rcv.models.database.DatabaseConfig;
import oracle.dbtools.extension.rcv.models.systemcommands.RMANCommand;
import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;
import oracle.dbtools.extension.rcv.utils.ScriptFactory;

/**
 * Health check to check RMAN encryption settings
 * Use 'show encryption for database' in RMAN to get the encryption setting
 * If encryption is ON, return PASS.
 * Otherwise, return FAIL to ask for enabling encryption
 *
 */
public class RMANEncryptionSettingCheck extends Check {
    private Connection conn;

    public RMANEncryptionSettingCheck(Connection conn) {
        super(conn, "RMAN Encryption check", CheckId.RMAN_ENCRYPTION_CHECK);
        this.conn = conn;
    }

    @Override
    public CheckResult run() {

        // requireNonNull throws NullPointerException if no agent base directory is set, so run()
        // throws before any script is generated instead of returning a result.
        String scriptsDirectory = String.join(File.separator, Objects.requireNonNull(RCVCommandBase.getAgentBaseDirectory()), "scripts");
        RMANScript script = ScriptFactory.generateShowEncryptionRMANScript(scriptsDirectory);

        Database db = RCVCommandBase.getDatabase(conn);

        String dbUniqueName = db.getDbUniqueName();
        // The Oracle home is resolved from configuration by unique name, not taken from the
        // connection, so RMAN runs with the binaries registered for that database.
        String oracleHome = DatabaseConfig.getOracleHome(dbUniqueName);
        String oracleSid = db.getDatabaseMetadataCache().getOracleSid();

        ConnectString target = new ConnectString.Builder()
                // the target is always connected as "sysbackup"
                .privilege("sysbackup")
                .build();

        RMANCommand rmanCommand = new RMANCommand.Builder(target, null, script)
                .oracleHome(oracleHome)
                .oracleSid(oracleSid)
                .logger(this.getLogger().getLogger())
                .build();

        // The return code and the output decide the result together, and there is no exception
        // handling around the call.
        SystemCommand.ExecutionResult rmanResult = rmanCommand.executeWithRetryAsSys();
        String output = rmanResult.getOutput();

        // Output is logged at FINE only when it is present, which keeps the full RMAN transcript
        // available to the log-file hint below.
        if (output != null) {
            this.getLogger().log(Level.FINE, output);
        }
        if (rmanResult.getReturnCode() == 0) {
            // output is that of the RMAN script; encryption is off if its setting line says so
            String[] outputLines =  rmanResult.getOutput().split("\n");
            // Each line is trimmed and upper-cased before matching, so "  configure encryption for
            // database off;" matches. The match still needs single spaces and the trailing
            // semicolon, and a line ending in \r is handled by the trim.
            for (String line : outputLines) {
                if (line.trim().toUpperCase().startsWith("CONFIGURE ENCRYPTION FOR DATABASE OFF;")) {
                    // The third argument gives the user the RMAN command that turns encryption on.
                    return new CheckResult(CheckResult.Status.FAIL, "RMAN encryption is disabled.", "Please login to the target database using RMAN and run 'configure encryption for database on' to enable encryption.");
                }
            }
            // Also reached when the output is empty or holds no matching line.
            return new CheckResult(CheckResult.Status.PASS, "RMAN encryption is enabled.");
        } else {
            // Any non-zero RMAN return code lands here without the output being inspected.
            return new CheckResult(CheckResult.Status.FAIL, "Failed to check RMAN settings. Please see log for more details.");
        }
    }
}
