/*
 * Decides whether the database is ready to use a wallet kept in ASM. WalletRootCheck first looks
 * for a non-secondary encryption wallet of type ASM under wallet_root, and if none is found the
 * result is SKIPPED. If the database owner can already run an ASM ls, the check passes at once.
 * Otherwise the database version must not be below the minimum, and both the Oracle home and the
 * grid home must list the required patch in their OPatch output.
 */
package oracle.dbtools.extension.rcv.check.rtrt;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import oracle.dbtools.extension.rcv.check.Check;
import oracle.dbtools.extension.rcv.check.CheckId;
import oracle.dbtools.extension.rcv.check.CheckResult;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.models.database.DatabaseConfig;
import oracle.dbtools.extension.rcv.models.systemcommands.ASMCommand;
import oracle.dbtools.extension.rcv.models.systemcommands.OpatchCommand;
import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;
import oracle.dbtools.extension.rcv.utils.DatabaseUtils;
import oracle.dbtools.extension.rcv.utils.Utils;
import oracle.dbtools.extension.rcv.workflows.WorkflowLogger;
import oracle.dbtools.extension.rcv.workflows.check.rtrt.CheckMessages;

/**
 * This check validates that the ASM Wallet configuration setup is correct. 
 */
public class ASMWalletCheck extends Check {

    public static final String NAME = "ASM Wallet Check";

    /**
     * Databases that compare below this version fail before any patch lookup is made.
     */
    private static final String MINIMUM_DATABASE_VERSION = "19.31";
    private static final String ASM_WALLET_REQUIRED_PATCH = "39213636";
    private Connection conn;
    private String dbUniqueName;

    public ASMWalletCheck(Connection conn) {
        super(conn, NAME, CheckId.ASM_WALLET_CHECK, true);
        this.conn = conn;
        // Resolved once here; getOracleHome uses it on every call to look up the stored
        // DatabaseConfig.
        this.dbUniqueName = RCVCommandBase.getDbUniqueName(conn);
    }

    @Override
    public CheckResult run() {
        WalletRootCheck walletRootCheck = new WalletRootCheck(conn);
        boolean asmWallet = walletRootCheck.isWalletRootOnASM();

        if (asmWallet) {
            // A working ASM ls means the owner already has ASM access, so the version and patch
            // checks are skipped.
            if (databaseOwnerCanRunASMCommands()) {
                return new CheckResult(CheckResult.Status.PASS, CheckMessages.format("ASM_WALLET_READY"));
            }

            String databaseVersion = DatabaseUtils.getDatabaseVersion(conn);
            // A negative comparison means the running version is older than the minimum, and both
            // versions are put in the message.
            if (DatabaseUtils.compareDatabaseVersion(databaseVersion, MINIMUM_DATABASE_VERSION) < 0) {
                return new CheckResult(CheckResult.Status.FAIL, CheckMessages.format("ASM_WALLET_UNSUPPORTED_DATABASE_VERSION", databaseVersion, MINIMUM_DATABASE_VERSION));
            }

            // The missing homes are joined with ", ", for example "Oracle home, Grid home", in
            // both the message and the action plan.
            List<String> homesMissingRequiredPatch = getHomesMissingRequiredPatch();
            if (homesMissingRequiredPatch.isEmpty()) {
                return new CheckResult(CheckResult.Status.PASS, CheckMessages.format("ASM_WALLET_READY"));
            } else {
                return new CheckResult(
                    CheckResult.Status.FAIL,
                    CheckMessages.format("ASM_WALLET_REQUIRED_PATCH_MISSING", String.join(", ", homesMissingRequiredPatch)),
                    CheckMessages.format("ASM_WALLET_REQUIRED_PATCH_ACTION_PLAN", ASM_WALLET_REQUIRED_PATCH, String.join(", ", homesMissingRequiredPatch)));
            }
        }

        return new CheckResult(CheckResult.Status.SKIPPED, CheckMessages.format("WALLET_NOT_IN_ASM"));
    }

    private boolean databaseOwnerCanRunASMCommands() {
        WorkflowLogger logger = getLogger();
        ASMCommand asmCommand = new ASMCommand(getOracleHome(), logger.getLogger());
        SystemCommand.ExecutionResult lsResult = asmCommand.ls();
        // Only a zero return code counts; any other code falls through to the version and patch
        // checks.
        return lsResult.getReturnCode() == 0;
    }

    private List<String> getHomesMissingRequiredPatch() {
        List<String> homesMissingRequiredPatch = new ArrayList<>();
        if (!hasRequiredPatch(getOracleHome())){
            homesMissingRequiredPatch.add("Oracle home");
        }

        Optional<String> gridHome = Utils.getGridHome();
        // If no grid home is found, it is reported as missing the patch, so the check fails.
        if (gridHome.isEmpty() || !hasRequiredPatch(gridHome.get())) {
            homesMissingRequiredPatch.add("Grid home");
        }

        return homesMissingRequiredPatch;
    }

    private boolean hasRequiredPatch(String oracleHome) {
        // The patch id must match one of the ids OPatch reports for that home exactly.
        return new OpatchCommand(oracleHome, getLogger().getLogger()).getPatchIds()
            .contains(ASM_WALLET_REQUIRED_PATCH);
    }
    
    private String getOracleHome() {
        Optional<DatabaseConfig> configOptional = DatabaseConfig.get(dbUniqueName);
        // The home from DatabaseConfig is preferred; RCVCommandBase is asked only when no config
        // exists for dbUniqueName.
        return configOptional.map(DatabaseConfig::getOracleHome)
            .orElseGet(RCVCommandBase::getOracleHome);
    }
}
