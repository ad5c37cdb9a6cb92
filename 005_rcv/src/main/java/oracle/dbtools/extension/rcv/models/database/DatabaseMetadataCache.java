package oracle.dbtools.extension.rcv.models.database;

import java.io.File;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import oracle.dbtools.extension.rcv.check.rtrt.WalletRootCheck;
import oracle.dbtools.extension.rcv.models.RCVContext;
import oracle.dbtools.extension.rcv.utils.DatabaseUtils;
import oracle.dbtools.extension.rcv.utils.SshHelper;
import oracle.dbtools.extension.rcv.utils.WalletManager;

/**
 * Utility class for retrieving metadata from the database.
 */
public class DatabaseMetadataCache {
    /**
     * Each value is fetched lazily on first use and then kept. A null result is not cached, so a
     * failed lookup is retried on the next call.
     */
    private Connection conn;
    private String dbUniqueName;
    private String walletRoot;
    private String serverSeps;
    private String oracleSid;
    private String dbId;
    private String dbName;
    private Integer instanceId;
    private Boolean walletRootInASM;
    private List<String> remoteHostNames;
    private List<SshHelper> sshConnections;

    /**
     * Constructor for a database metadata cache.
     * @param conn a connection to the database.
     */
    public DatabaseMetadataCache(Connection conn) {
        this.conn = conn;
        this.dbUniqueName = DatabaseUtils.getDbUniqueName(conn);
    }

    public String getDbUniqueName() {
        return dbUniqueName;
    }

    /**
     * Get the wallet root for the database.
     * @return the wallet root.
     */
    public String getWalletRoot() {
        if (walletRoot == null) {
            walletRoot = WalletManager.getWalletRoot(conn);
        }

        return walletRoot;
    }

    /**
     * Get the server_seps folder under the wallet root for the database.
     * @return the server_seps folder under the wallet root; null if the wallet root could not be retrieved.
     */
    public String getServerSeps() {
        // When the wallet root is unknown, null is returned and nothing is cached, so later calls
        // try again.
        if (serverSeps == null) {
            String walletRoot = getWalletRoot();

            if (walletRoot == null) {
                return null;
            }

            // For example, a wallet root of /u01/wallet gives /u01/wallet/server_seps on Unix.
            serverSeps = String.join(File.separator, walletRoot, "server_seps");
        }

        return serverSeps;
    }

    /**
     * Gets the oracle instance name of the database.
     * @return the oracle instance name of the database.
     */
    public String getOracleSid() {
        if (oracleSid == null) {
            oracleSid = DatabaseUtils.getInstanceName(conn);
        }

        return oracleSid;
    }

    /**
     * Get the dbId the database.
     * @return the dbId for the database.
     */
    public String getDbId() {
        if (dbId == null) {
            dbId = DatabaseUtils.getDbId(conn);
        }

        return dbId;
    }

    /**
     * Get the dbName of the database.
     * @return the dbName of the database.
     */
    public String getDbName() {
        if (dbName == null) {
            dbName = DatabaseUtils.getDbName(conn);
        }

        return dbName;
    }

    /**
     * Gets the Instance ID of a database.
     * @return gv$instance.instance_number
     */
    public int getInstanceId() {
        if (instanceId == null) {
            instanceId = DatabaseUtils.getNodeId(conn);
            // Unlike the other getters, a missing instance id is an error, because the method
            // returns a primitive int.
            if (instanceId == null) {
                throw new RuntimeException("Failed to get instance ID from gv$instance.");
            }
        }

        return instanceId;
    }

    /**
     * Determine if the wallet root is ASM enabled by checking for an ASM path.
     * @return true if the path for the database wallet root is located in ASM.
     */
    public boolean isWalletRootInASM() {
        if (walletRootInASM == null) {
            WalletRootCheck check = new WalletRootCheck(conn);
            walletRootInASM = check.isWalletRootOnASM();
        }

        return walletRootInASM;
    }

    /**
     * Gets the remote host names for the database. The list is fetched again while it is empty.
     *
     * @return a list of hosts for the database.
     */
    public List<String> getRemoteHostNames() {
        // An empty list is refetched on every call, so on a single-instance database this query
        // runs each time.
        if(remoteHostNames == null || remoteHostNames.isEmpty()) {
            remoteHostNames = DatabaseUtils.getRemoteHostNames(conn);
        }

        return remoteHostNames;
    }

    /**
     * Collects a list of all remote ssh handlers for the database. This list may be empty if
     * the database is not a RAC cluster.
     *
     * @return a list of remote ssh handlers for the database.
     */
    public List<SshHelper> getSshConnections() {
        return getSshConnections(null);
    }

    /**
     * Collects a list of all remote ssh handlers for the database. This list may be empty if
     * the database is not a RAC cluster.
     *
     * @param logger a logger to print information about the ssh connections.
     * @return a list of remote ssh handlers for the database.
     */
    public List<SshHelper> getSshConnections(Logger logger) {
        // An empty list is rebuilt each time, which re-reads the host names. On a single-instance
        // database the result stays empty.
        if (sshConnections == null || sshConnections.isEmpty()) {
            getRemoteHostNames();

            sshConnections = new ArrayList<>();

            // This relies on getRemoteHostNames having just set the field; that list must not be
            // null.
            for (String node : remoteHostNames) {
                sshConnections.add(RCVContext.getSshConnection(node, logger));
            }
        }

        return sshConnections;
    }

    /**
     * If the database is a RAC cluster.
     * @return true if the database is a RAC cluster.
     */
    public boolean isRAC() {
        // Determine if the database is a RAC cluster
        return !getRemoteHostNames().isEmpty();
    }
}
