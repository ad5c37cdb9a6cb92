/*
 * Verifies TDE readiness in two stages and stops at the first failure. First it counts the rows in
 * v$encryption_keys and fails when there are none or the count cannot be parsed. Then it loads
 * each row of gv$encryption_wallet, joined to gv$instance, into an EncryptionWallet holder and
 * groups the rows by instance. It checks that the local instance's non-secondary FILE wallets
 * exist on disk and that every container on every instance has an open non-secondary wallet. SQL
 * errors come back as FAIL results instead of being thrown.
 */
package oracle.dbtools.extension.rcv.check.onboarding;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.stream.Collectors;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.extension.rcv.check.Check;
import oracle.dbtools.extension.rcv.check.CheckId;
import oracle.dbtools.extension.rcv.check.CheckResult;
import oracle.dbtools.extension.rcv.check.CheckResult.Status;
import oracle.dbtools.extension.rcv.utils.DatabaseUtils;
import oracle.dbtools.extension.rcv.workflows.WorkflowLogger;

/**
 * Check the encryption keys and the encryption wallet.
 * Expectations:
 * <ol>
 * <li>The view v$encryption_keys displays at least one row</li>
 * <li>The local v$encryption_wallet has an enabled wallet if it is a file. If it is not a file,
 * nothing to check here</li>
 * <li>All v$encryption_wallet is open</li>
 * </ol>
 */
public class EncryptionWalletCheck extends Check {

  private static final String GET_ENCRYPTION_KEY = "select count(*) from v$encryption_keys";
  /**
   * Joins each wallet row to gv$instance on inst_id, so every row carries the host name used in
   * failure messages.
   */
  private static final String GET_ENCRYPTION_WALLET =
      "select w.inst_id, w.wrl_type, w.wrl_parameter, w.status, w.wallet_type, w.wallet_order, w.con_id, i.host_name from "
          + "(gv$encryption_wallet w join (select host_name, inst_id from gv$instance) i on w.inst_id = i.inst_id)";
  private Connection conn;


  /**
   * Holder class for a database row in gv$encryption_wallet
   */
  public static class EncryptionWallet {
    public int instId;
    public String hostName;
    public String wrlType;
    public String wrlParameter;
    public String status;
    public String walletOrder;
    public String conId;
  }

  public EncryptionWalletCheck(Connection conn) {
    super(conn, "Encryption Key Check", CheckId.ENCRYPTION_WALLET);
    this.conn = conn;
  }

  @Override
  public CheckResult run() {
    // The key check runs first, and a FAIL there returns before the wallet query, so only the
    // first problem is reported.
    CheckResult encryptionKeyResult = checkEncryptionKeys();
    if (encryptionKeyResult.getStatus().equals(Status.FAIL)) {
      return encryptionKeyResult;
    }

    return checkEncryptionWallet();
  }


  private CheckResult checkEncryptionKeys() {
    // Differentiate between parsing error and no records exist
    String countInString = DatabaseUtils.queryOneRow(conn, GET_ENCRYPTION_KEY);
    try {
      // Integer.parseInt throws NumberFormatException on null or non-numeric text, so an unusable
      // query result is reported as a failed check rather than as zero keys.
      int count = Integer.parseInt(countInString);
      if (count == 0) {
        String message =
            "No encryption keys found. Backups to the Recovery Service will fail without an encryption key.";
        String actionPlan = "\n\t1. Run the following query to verify the encryption wallet is open and open it if it's closed: select * from v$encryption_wallet;\n"
            +

            "\t2. If the encryption wallet is open but there is no master key, please create a TDE master key.\n"
            +
            "\t3. If there is no encryption wallet, please configure a TDE wallet.";
        return new CheckResult(Status.FAIL, message, actionPlan);
      }
    } catch (NumberFormatException e) {
      return new CheckResult(Status.FAIL,
          "Failed to check if encryption keys exist: " + e.getMessage());
    }

    return new CheckResult(Status.PASS, "Found encryption keys.");
  }

  private CheckResult checkEncryptionWallet() {
    WorkflowLogger logger = getLogger();
    String successMessage = "Encryption wallet is configured correctly.";
    String errorMessage = "Failed to check if encryption wallet is open.";
    // Instance number of the connected node; it is compared with each row's inst_id to choose
    // which wallets get the on-disk existence check.
    int localInstId = DatabaseUtils.getNodeId(conn);

    // Try-with-resources closes the result set on every return path, including the early FAIL
    // returns inside the loop.
    try (ResultSet rs = DBUtil.getInstance(conn).executeOracleQuery(GET_ENCRYPTION_WALLET, null)) {
      if (rs != null) {
        List<EncryptionWallet> rows = new ArrayList<>();
        int numRows = 0;
        while (rs.next()) {
          numRows++;
          EncryptionWallet encWallet = new EncryptionWallet();
          encWallet.instId = Integer.parseInt(rs.getString("INST_ID"));
          encWallet.hostName = rs.getString("HOST_NAME");
          encWallet.status = rs.getString("STATUS");
          encWallet.conId = rs.getString("CON_ID");
          encWallet.walletOrder = rs.getString("WALLET_ORDER");
          encWallet.wrlParameter = rs.getString("WRL_PARAMETER");
          encWallet.wrlType = rs.getString("WRL_TYPE");
          rows.add(encWallet);
        }

        // An empty view means no wallet is configured at all, which is reported apart from the
        // case of a closed wallet.
        if (numRows == 0) {
          return new CheckResult(Status.FAIL, "No encryption wallet found.",
              "Please verify you have a TDE wallet configured.");
        }

        // Make one step ensure the wallet for the current database node exists and all wallets
        // across all nodes and containers are open
        Map<Integer, List<EncryptionWallet>> encWalletsPerNode =
            rows.stream().collect(Collectors.groupingBy(encWallet -> encWallet.instId));
        // groupingBy gives no defined key order, so when several nodes fail, which failure is
        // reported can vary.
        for (int instId : encWalletsPerNode.keySet()) {
          List<EncryptionWallet> encWallets = encWalletsPerNode.get(instId);
          if (instId == localInstId) {
            // Collects the paths of local FILE wallets that are not SECONDARY and whose path does
            // not exist as seen by this JVM; rows with a null type, order or location are skipped
            // rather than flagged.
            List<String> invalidWalletPaths = encWallets.stream()
                .filter(wallet -> wallet.wrlParameter != null && wallet.wrlType != null
                    && wallet.walletOrder != null && wallet.wrlType.equalsIgnoreCase("FILE")
                    && !wallet.walletOrder.equalsIgnoreCase("SECONDARY")
                    && !Files.exists(Paths.get(wallet.wrlParameter)))
                .map(wallet -> wallet.wrlParameter).collect(Collectors.toList());
            // Example: two local rows with paths /a and /b, both absent, produce 'The following
            // wallet(s) do not exist: /a, /b'.
            if (!invalidWalletPaths.isEmpty()) {
              String message = String.format("The following wallet(s) do not exist: %s",
                  String.join(", ", invalidWalletPaths));
              return new CheckResult(Status.FAIL, message,
                  "Please create this wallet if it does not exist.");
            }
          }

          // Check all wallets are open
          Map<String, List<EncryptionWallet>> encWalletsPerContainer =
              encWallets.stream().collect(Collectors.groupingBy(wallet -> wallet.conId));
          // Containers are grouped by con_id within each instance, so the same container on
          // different nodes is judged separately.
          for (String conId : encWalletsPerContainer.keySet()) {
            List<EncryptionWallet> wallets = encWalletsPerContainer.get(conId);
            // A container passes if any of its non-secondary wallets is open
            boolean isOpen = wallets.stream().anyMatch(wallet -> {
              return wallet.status != null && wallet.walletOrder != null
                  && (wallet.status.equalsIgnoreCase("OPEN")
                      || wallet.status.equalsIgnoreCase("OPEN_UNKNOWN_MASTER_KEY_STATUS"))
                  && !wallet.walletOrder.equalsIgnoreCase("SECONDARY");
            });
            if (!isOpen) {
              // con_id 1 is labelled CDB and any other id PDB; the host comes from the group's
              // first row, which always exists because groupingBy creates only non-empty groups.
              String msg = String.format("%s %s's wallet on node %s is not open",
                  conId.equals("1") ? "CDB" : "PDB", conId, wallets.get(0).hostName);
              String actionPlan =
                  "\n\t1. Please open the wallet(s).\n\t2. Please run the following SQL query and verify the status is 'OPEN' for the container database and all pluggable databases: select * from gv$encryption_wallet;";
              return new CheckResult(Status.FAIL, msg, actionPlan);
            }
          }
        }
      } else {
        logger.log(Level.FINE, errorMessage);
        return new CheckResult(Status.FAIL, errorMessage, "Please try rerunning the check.");
      }
    } catch (SQLException e) {
      logger.getLogger().log(Level.FINE, errorMessage, e);
      return new CheckResult(Status.FAIL, errorMessage + " " + e.getMessage());
    }

    return new CheckResult(Status.PASS, successMessage);
  }

}
