package oracle.dbtools.extension.rcv.check.rtrt;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.extension.rcv.check.Check;
import oracle.dbtools.extension.rcv.check.CheckId;
import oracle.dbtools.extension.rcv.check.CheckResult;
import oracle.dbtools.extension.rcv.check.onboarding.EncryptionWalletCheck;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.models.database.Database;
import oracle.dbtools.extension.rcv.models.database.DatabaseMetadataCache;
import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;
import oracle.dbtools.extension.rcv.utils.SshHelper;
import oracle.dbtools.extension.rcv.workflows.Result;

/**
 * This check verifies that the wallet_root initialization parameter is set on the source database and that 
 * it is set to a directory that exists. If the wallet_root parameter is on ASM, then the wallet root is 
 * considered to exist. 
 * 
 * SQL Queries Used:
 *  SELECT ew.inst_id,  ew.con_id, ew.wrl_type, ew.wrl_parameter, ew.status, ew.wallet_order, ew.wallet_type, p.value AS wallet_root_value
 *  FROM gv$encryption_wallet ew JOIN gv$parameter p ON ew.inst_id = p.inst_id WHERE p.name = 'wallet_root' AND ew.wrl_parameter LIKE p.value || '%'  AND ew.wrl_parameter IS NOT NULL AND p.value IS NOT NULL
 * 
 */
public class WalletRootCheck extends Check {
    private Connection conn;
    public final static String NAME = "Wallet Root Setup";
    private String walletRoot;
    private boolean onboardingCheck;
    private Database database;

    /**
     * Joining on inst_id pairs each instance's wallets with that same instance's wallet_root. The
     * LIKE prefix match keeps only keystores under the root, so a root of "+DATA/w" also matches
     * "+DATA/w2".
     */
    private static final String CHECK_WALLET_TYPE =
    // Selects the encryption wallets whose wrl_parameter begins with the WALLET_ROOT parameter, so that
    // the wallet type of keystores under the WALLET_ROOT can be inspected.
    "SELECT ew.inst_id,\n" +
            "       ew.con_id,\n" +
            "       ew.wrl_type,\n" +
            "       ew.wrl_parameter,\n" +
            "       ew.status,\n" +
            "       ew.wallet_order,\n" +
            "       ew.wallet_type,\n" +
            "       p.value AS wallet_root_value\n" +
            "FROM gv$encryption_wallet ew\n" +
            "JOIN gv$parameter p ON ew.inst_id = p.inst_id\n" +
            "WHERE p.name = 'wallet_root'\n" +
            "  AND ew.wrl_parameter LIKE p.value || '%'\n" +
            "  AND ew.wrl_parameter IS NOT NULL\n" +
            "  AND p.value IS NOT NULL\n";

    public WalletRootCheck(Connection conn) {
        // By default, pass onboardingCheck=false to disable onboarding-specific results.
        this(conn, false);
    }

    public WalletRootCheck(Connection conn, boolean onboardingCheck) {
        super(conn, NAME, CheckId.WALLET_ROOT);
        this.conn = conn;
        this.database = RCVCommandBase.getDatabase(conn);
        this.walletRoot = this.database.getDatabaseMetadataCache().getWalletRoot();
        this.onboardingCheck = onboardingCheck;
    }

    @Override
    public CheckResult run() {
        // Validate that the wallet root is set to a valid value.
        if (walletRoot == null || walletRoot.isEmpty() || walletRoot.equals("null")) {
            // If onboardingCheck is false (default), fail with UNCONFIGURED_WALLET_ROOT; otherwise skip.
            if (onboardingCheck) {
                // Return a non-failure result, so that onboarding can continue.
                return new CheckResult(CheckResult.Status.SKIPPED, "WALLET_ROOT_NOT_CONFIGURED");
            } else {
                return new CheckResult(CheckResult.Status.FAIL, "UNCONFIGURED_WALLET_ROOT");
            }
        } else { // Verify path is valid. 
            // This only tests that the path exists, despite the variable name; a plain file would
            // also pass.
            boolean isDirectory = Files.exists(Paths.get(walletRoot));
            // A missing local path is accepted when the root is on ASM, because ASM paths are not
            // visible on the local file system. This runs a database query only when the path is
            // absent.
            if (!isDirectory && !isWalletRootOnASM()) {
                return new CheckResult(CheckResult.Status.FAIL, "INVALID_WALLET_ROOT");
            } else { 
                return new CheckResult(CheckResult.Status.PASS, "WALLET_ROOT_CONFIGURED_CORRECTLY");
            }
        }
    }

    /**
     * Returns true if wallet_root is on ASM. Checks GV$ENCRYPTION_WALLET for entries that point to ASM
     */
    public boolean isWalletRootOnASM() {
        // Each call runs the query again; no result is cached.
        try (ResultSet rs = DBUtil.getInstance(conn).executeOracleQuery(CHECK_WALLET_TYPE, null)) {
            if (rs != null) {
                List<EncryptionWalletCheck.EncryptionWallet> rows = new ArrayList<>();
                while (rs.next()) {
                    EncryptionWalletCheck.EncryptionWallet encWallet = new EncryptionWalletCheck.EncryptionWallet();
                    // parseInt throws on a non-numeric INST_ID, and that exception is not caught
                    // here.
                    encWallet.instId = Integer.parseInt(rs.getString("INST_ID"));
                    encWallet.status = rs.getString("STATUS");
                    encWallet.conId = rs.getString("CON_ID");
                    encWallet.walletOrder = rs.getString("WALLET_ORDER");
                    encWallet.wrlParameter = rs.getString("WRL_PARAMETER");
                    encWallet.wrlType = rs.getString("WRL_TYPE");
                    rows.add(encWallet);
                }

                // We are only interested in rows with wrl_type = ASM and an entry in wallet_order except for secondary.
                List<EncryptionWalletCheck.EncryptionWallet> rowsWithAsmWallets = rows.stream().filter(encWallet -> encWallet.wrlType != null && encWallet.wrlType.equalsIgnoreCase("ASM") && encWallet.walletOrder != null && !encWallet.walletOrder.equals("SECONDARY")).collect(Collectors.toList());
                // True when at least one instance or container has a qualifying ASM keystore.
                return !rowsWithAsmWallets.isEmpty();
            }
            return false;
        } catch (SQLException e) {
            throw Result.databaseSqlException("Failed to check if wallet_root is in ASM.", e);
        }
    }

    /**
     * Returns true if the wallet root is visible from every RAC node, by creating a temporary file in it
     * and listing that file over each SSH connection. Non-RAC databases always return true.
     */
    public boolean isWalletRootShared() {
        DatabaseMetadataCache dbMetadataCache = this.database.getDatabaseMetadataCache();
        
        if (dbMetadataCache.isRAC()) {
            
            Path testFile;
            try {
                // The process id is used as the suffix so that concurrent runs do not collide.
                testFile = Files.createTempFile(Paths.get(walletRoot), "rcv", String.valueOf(ProcessHandle.current().pid()));
            } catch (IOException e) {
                throw new RuntimeException("Failed to check if wallet_root points to a shared location", e);
            }

            List<SshHelper> sshConnections = dbMetadataCache.getSshConnections();
            // The path is inserted unquoted, so it is split by the remote shell.
            String command = String.format("ls %s", testFile.toString());
            // The first node that cannot see the file ends the loop. The file is removed before
            // returning false so it is not left behind.
            for (SshHelper sshConnection : sshConnections) {
                SystemCommand.ExecutionResult result = sshConnection.executeCommand(command);
                if (result.getReturnCode() != 0) {
                    try {
                        Files.deleteIfExists(testFile);
                    } catch (IOException ignored) {}
                    return false;
                }
            }

            try {
                Files.deleteIfExists(testFile);
            } catch (IOException ignored) {}

            return true;
        } else {
            return true;
        }
    }
}
