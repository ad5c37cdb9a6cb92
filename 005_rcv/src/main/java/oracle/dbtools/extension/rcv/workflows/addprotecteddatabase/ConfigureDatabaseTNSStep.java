/*
 * Writes a connect-descriptor entry for the connected database into the fleet agent's names file,
 * so the database can be reached through its SCAN address with a wallet. The constructor resolves
 * the database and its fleet agent context from the connection, serviceName may then be chained to
 * override the service name, and run does the work. run picks the service name, finds the SCAN and
 * a listener port and protocol, builds the entry as a tree of Node objects, and writes the file
 * only when its loaded contents differ from the new entry.
 */
package oracle.dbtools.extension.rcv.workflows.addprotecteddatabase;

import java.io.IOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.models.SCAN;
import oracle.dbtools.extension.rcv.models.SCANListener;
import oracle.dbtools.extension.rcv.models.database.Database;
import oracle.dbtools.extension.rcv.models.database.DatabaseConfig;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.models.ora.Node;
import oracle.dbtools.extension.rcv.models.ora.OraConfig;
import oracle.dbtools.extension.rcv.utils.ConnectStringUtils;
import oracle.dbtools.extension.rcv.utils.DatabaseUtils;
import oracle.dbtools.extension.rcv.workflows.Result;
import oracle.dbtools.extension.rcv.workflows.Step;
import oracle.dbtools.extension.rcv.workflows.WorkflowLogger;

public class ConfigureDatabaseTNSStep implements Step<Void> {
    private Connection conn;
    private Database database;
    private FleetAgentContext fleetAgentContext;
    private WorkflowLogger logger;
    private String serviceName;

    /**
     * Looks up the database and the fleet agent context at once, so the connection must be usable
     * when the step is created, not only when it runs.
     */
    public ConfigureDatabaseTNSStep(Connection conn, WorkflowLogger logger) {
        this.conn = conn;
        this.database = RCVCommandBase.getDatabase(conn);
        this.fleetAgentContext = FleetAgentContext.get(database.getDbUniqueName());
        this.logger = logger;
    }

    /**
     * Optional: a null or unset name makes run fall back to the SERVICE_NAMES parameter. Returns
     * this for chaining.
     */
    public ConfigureDatabaseTNSStep serviceName(String serviceName) {
        this.serviceName = serviceName;
        return this;
    }

    @Override
    public Void run() {
        logger.log(Level.INFO, "Configuring TNS entry for database");
        String dbUniqueName = database.getDbUniqueName();
        if (this.serviceName == null) {
             // Without an explicit name, the first name listed in the SERVICE_NAMES parameter is
             // used; an empty result is rejected below.
             this.serviceName = DatabaseUtils.getParameter(conn,"SERVICE_NAMES");
             if (this.serviceName != null) {
                 this.serviceName = ConnectStringUtils.extractFirstServiceName(this.serviceName);
             }
        }
        // An empty name from either source throws, so the entry never carries an empty
        // SERVICE_NAME.
        if (this.serviceName == null || this.serviceName.isEmpty()) {
            throw Result.serviceNameNotFound(dbUniqueName);
        }
        String dbnamesPath = fleetAgentContext.getDbNamesPath();
        String oracleHome = DatabaseConfig.getOracleHome(dbUniqueName);
        // Without a SCAN for this Oracle home, run returns without writing anything; the listener
        // lookup uses the SCAN's network number.
        Optional<SCAN> scanOptional = SCAN.getInstance(oracleHome);
        if (scanOptional.isPresent()) {
            SCAN scan = scanOptional.get();
            Optional<SCANListener> listenerOptional = SCANListener.getListenerWithNetworkNum(oracleHome, scan.getNetworkNum());
            int port = 1521;
            String protocol = "TCP";
            if (listenerOptional.isPresent()) {
                SCANListener listener = listenerOptional.get();
                // Default port and protocol are kept if the listener endpoints give nothing to use
                SCANListener.Endpoint[] endpoints = listener.getEndpoints();
                if (endpoints.length == 1) {
                    port = endpoints[0].getPort();
                    protocol = endpoints[0].getProtocol();
                } // Possible cases of multiple endpoints
                else if (endpoints.length > 1) {
                    boolean useDefaultPort = false;
                    for (SCANListener.Endpoint endpoint: endpoints) {
                        if (endpoint.getPort() == 1521) {
                            protocol = endpoint.getProtocol();
                            useDefaultPort = true;
                            break;
                        }
                    }
                    if (!useDefaultPort) {
                        port = endpoints[0].getPort();
                        protocol = endpoints[0].getProtocol();
                    }
                }
            }
            // The tree encodes dbUniqueName=(DESCRIPTION=(ADDRESS=(PROTOCOL=p)(HOST=scan
            // name)(PORT=n))(CONNECT_DATA=(SERVER=DEDICATED)(SERVICE_NAME=s))(SECURITY=(MY_WALLET_DIRECTORY=wallet
            // location))).
            List<Node<String>> tnsEntries = new ArrayList<Node<String>>();
            List<Node<String>> addressChildren = new ArrayList<Node<String>>();
            addressChildren.add(new Node<String>("PROTOCOL").addChild(new Node<String>(protocol)));
            addressChildren.add(new Node<String>("HOST").addChild(new Node<String>(scan.getName())));
            addressChildren.add(new Node<String>("PORT").addChild(new Node<String>(String.valueOf(port))));

            Node<String> addressNode = new Node<String>("ADDRESS").addChildren(addressChildren);

            List<Node<String>> connectDataChildren = List.of(
                new Node<String>("SERVER").addChild(new Node<String>("DEDICATED")),
                new Node<String>("SERVICE_NAME").addChild(new Node<String>(serviceName))
                );
            Node<String> connectDataNode = new Node<String>("CONNECT_DATA").addChildren(connectDataChildren);
            Node<String> walletDirectoryNode = new Node<String>("MY_WALLET_DIRECTORY").addChild(
                                                new Node<String>(fleetAgentContext.getWalletLocation()));
            Node<String> securityNode = new Node<String>("SECURITY").addChild(walletDirectoryNode);

            Node<String> root = new Node<String>(dbUniqueName);
            Node<String> descriptionNode = new Node<String>("DESCRIPTION");

            descriptionNode.addChild(addressNode);
            descriptionNode.addChild(connectDataNode);
            descriptionNode.addChild(securityNode);

            root.addChild(descriptionNode);
            tnsEntries.add(root);
            // The new config holds only this entry and is compared to the whole loaded file
            // through OraConfig.equals; on a match, run returns without writing.
            OraConfig tnsnames = new OraConfig(tnsEntries);
            OraConfig currentTnsnames = OraConfig.load(dbnamesPath);
            if (currentTnsnames.equals(tnsnames)) {
                // No need to update, the tns entry already exists
                logger.log(Level.FINE, "No need to update " + dbnamesPath);
                return null;
            }
            try {
                // A write failure is logged at FINE with its cause and rethrown as a Result file
                // write exception naming the path.
                tnsnames.write(dbnamesPath);
            } catch (IOException e) {
                String error = String.format("Failed to write tns entry to file %s for database %s: %s", dbnamesPath, dbUniqueName, e.getMessage());
                logger.getLogger().log(Level.FINE, error, e);
                throw Result.fileWriteException(dbnamesPath, e);
            }
        }
        return null;
    }
}
