/*
 * Checks the server-seps wallet directory recorded in the database metadata cache. If no value is
 * recorded, the check fails. A path that exists must be a directory that WalletManager can open. A
 * path that does not exist is skipped, unless the wallet root is in ASM, in which case the check
 * passes without any local file check. run() hands the check's own logger to run(WorkflowLogger).
 */
package oracle.dbtools.extension.rcv.check.rtrt;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;

import oracle.dbtools.extension.rcv.check.Check;
import oracle.dbtools.extension.rcv.check.CheckId;
import oracle.dbtools.extension.rcv.check.CheckResult;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.models.database.Database;
import oracle.dbtools.extension.rcv.utils.WalletManager;
import oracle.dbtools.extension.rcv.workflows.WorkflowLogger;
import oracle.dbtools.extension.rcv.workflows.check.rtrt.CheckMessages;

/**
 * Check that the server-seps wallet is accessible (if it exists).
 */
public class ServerSepsWalletCheck extends Check {

    private Connection conn;
    private  Database database;

    public ServerSepsWalletCheck(Connection conn) {
        super(conn, "Server Seps Wallet Check", CheckId.SERVER_SEPS_WALLET, true);
        this.conn = conn;
        this.database = RCVCommandBase.getDatabase(conn);
    }

    @Override
    public CheckResult run() {
         return run(getLogger());
    }

    public CheckResult run(WorkflowLogger logger) {
        
        String serverSeps = this.database.getDatabaseMetadataCache().getServerSeps();
        // A missing value is reported with the UNCONFIGURED_WALLET_ROOT message and no action
        // plan.
        if (serverSeps == null) {
            String error = CheckMessages.get("UNCONFIGURED_WALLET_ROOT");
            return new CheckResult(CheckResult.Status.FAIL, error);    
        }

        Path serverSepsPath = Paths.get(serverSeps);

        if (Files.exists(serverSepsPath)) {
            
            // A regular file at the path fails here, before any attempt to open it as a wallet.
            if (!Files.isDirectory(serverSepsPath)) {
                String error = CheckMessages.format("SERVER_SEPS_NOT_DIRECTORY", serverSeps);
                return new CheckResult(CheckResult.Status.FAIL, error);    
            }

            //Validate that the wallet can be opened. 
            if (!WalletManager.walletIsAccessible(serverSeps)) {
                // This is the only failure that comes with an action plan.
                String error = CheckMessages.format("SERVER_SEPS_NOT_ACCESSIBLE", serverSeps);
                String actionPlan = CheckMessages.get("SERVER_SEPS_ACTION_PLAN");
                return new CheckResult(CheckResult.Status.FAIL, error, actionPlan);
            }
        } else {
            
            // The server-seps directory does not exist.
            Database database = RCVCommandBase.getDatabase(conn);
            // The Database is fetched again from the connection here. When the wallet root is in
            // ASM, a missing local directory is accepted and falls through to PASS.
            if (!database.getDatabaseMetadataCache().isWalletRootInASM()) {
                // The wallet root is not in ASM. Skip this check.
                String message = CheckMessages.format("SERVER_SEPS_DOES_NOT_EXIST", serverSeps);
                return new CheckResult(CheckResult.Status.SKIPPED, message);    
            }
        }

        // Reached when the existing directory opens as a wallet, or when the directory is absent
        // but the wallet root is in ASM.
        return new CheckResult(CheckResult.Status.PASS, CheckMessages.get("SERVER_SEPS_WALLET_ACCESSIBLE"));
    }
}
