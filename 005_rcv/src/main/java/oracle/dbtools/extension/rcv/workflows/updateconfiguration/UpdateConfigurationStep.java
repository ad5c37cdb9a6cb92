/*
 * Rewrites the network configuration a database uses to reach the recovery service, keyed by its
 * unique name. The RCV tnsnames.ora is regenerated from dbrsnames.ora.txt. The default
 * tnsnames.ora is linked to it through addIfile. The recovery service certificate is imported, and
 * sqlnet.ora gets the wallet location and TLS setting. run() performs these in that order. Each
 * static method looks up FleetAgentContext on its own and can be called separately. Existing
 * tnsnames files are kept as ".prev" before being replaced, and read, move and write failures
 * surface as Result exceptions.
 */
package oracle.dbtools.extension.rcv.workflows.updateconfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.List;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.models.ora.Node;
import oracle.dbtools.extension.rcv.models.ora.OraConfig;
import oracle.dbtools.extension.rcv.models.ora.Sqlnet;
import oracle.dbtools.extension.rcv.utils.ConfigurationManager;
import oracle.dbtools.extension.rcv.utils.TnsnamesHelper;
import oracle.dbtools.extension.rcv.utils.Utils;
import oracle.dbtools.extension.rcv.workflows.Result;
import oracle.dbtools.extension.rcv.workflows.Step;
import oracle.dbtools.extension.rcv.workflows.WorkflowLogger;

public class UpdateConfigurationStep implements Step<Void> {
    private WorkflowLogger logger;
    private String dbUniqueName;
    private String protectedDatabaseId;
    private FleetAgentContext fleetAgentContext;

    public UpdateConfigurationStep(String dbUniqueName, String protectedDatabaseId, WorkflowLogger logger) {
        this.dbUniqueName = dbUniqueName;
        this.protectedDatabaseId = protectedDatabaseId;
        // Kept only so run() can log the RCV tnsnames path; the static methods look the context up
        // again.
        fleetAgentContext = FleetAgentContext.get(dbUniqueName);
        this.logger = logger;
    }

    @Override
    public Void run() {
        // The RCV tnsnames.ora is written before the default one, which refers to it by path.
        boolean tnsnamesUpdated = UpdateConfigurationStep.updateRcvTnsnamesOra(dbUniqueName);
        if (tnsnamesUpdated) {
            logger.log(Level.FINE, "Updated " + fleetAgentContext.getTnsnamesPath());
        } else {
            logger.log(Level.FINE, "No change to RCV tnsnames.ora is required.");
        }

        boolean defaultTnsnamesUpdated = UpdateConfigurationStep.updateDefaultTnsnamesOra(dbUniqueName);
        if (defaultTnsnamesUpdated) {
            logger.log(Level.FINE, "Updated " + TnsnamesHelper.getDefaultTnsnamesFile(dbUniqueName));
        } else {
            logger.log(Level.FINE, "No change to default tnsnames.ora is required.");
        }

        // Import recovery service certificate
        ConfigurationManager.importRecoveryServiceCertificate(dbUniqueName);

        // Update sqlnet.ora
        UpdateConfigurationStep.updateRcvSqlnetOra(dbUniqueName);
        
        return null;
    }

    // Builds the RCV tnsnames from $TNS_ADMIN/dbrsnames.ora.txt and compares it with $TNS_ADMIN/tnsnames.ora.
    // If tnsnames.ora doesn't exist or differs, the existing one is copied to tnsnames.ora.prev and replaced.
    public static boolean updateRcvTnsnamesOra(String dbUniqueName) {
        FleetAgentContext fleetAgentContext = FleetAgentContext.get(dbUniqueName);
        String tnsAdmin = fleetAgentContext.getTnsAdmin();
        String tnsnamesOraPath = String.join(File.separator, tnsAdmin, "tnsnames.ora");
        String dbrsnamesOraPath = String.join(File.separator, tnsAdmin, "dbrsnames.ora.txt");

        // All the edits below change only this in-memory copy; nothing is written until the
        // comparison decides a rewrite is needed.
        OraConfig newTnsNames = OraConfig.load(dbrsnamesOraPath);
        boolean overwriteTnsnames = false;

        // IF RUNNING in ADE
        boolean isADE = System.getenv("ADE_VIEW_ROOT") != null;
        // Replace the fqdn1/fqdn2 development hosts with 127.0.0.1
        List<Node<String>> hostNodes = newTnsNames.getAllMatchingNodes("HOST");
        if (isADE) {
            // replaceAll swaps substrings, so "db.fqdn1.corp.example" becomes "db.127.0.0.1"; the
            // escaped dots match only literal dots.
            String regex = "(fqdn1|fqdn2)\\.corp\\.example";
            for (Node<String> node: hostNodes) {
                String currentHostValue = newTnsNames.getParameterValue(node);
                newTnsNames.updateParameter(node, currentHostValue.replaceAll(regex, "127.0.0.1"));
            }
        }
        // END IF RUNNING in ADE

        // Add the unique name to the aliases and add the wallet directory to each description.
        List<Node<String>> entries = newTnsNames.getEntries();
        for (Node<String> entry: entries) {
            // Each alias is rewritten to include the unique name, and a SECURITY node with the
            // wallet directory is added under each description. The regenerated config therefore
            // has the same shape as the file this method wrote on an earlier run.
            entry.setValue(
                    ConfigurationManager.updateAliasWithDbUniqueName(dbUniqueName, entry.getValue())
            );

            List<Node<String>> descriptionNodes = entry.getAllNodes("DESCRIPTION");
            for (Node<String> descNode: descriptionNodes) {
                Node<String> security= new Node<>("SECURITY").addChild(new Node<>("MY_WALLET_DIRECTORY").addChild(new Node<>(fleetAgentContext.getWalletLocation())));
                descNode.addChild(security);
            }

        }

        // A missing tnsnames.ora is always written. An existing one is replaced only when its
        // parsed content differs from the regenerated config.
        if (Files.exists(Paths.get(tnsnamesOraPath))) {
            OraConfig currentTnsNames = OraConfig.load(tnsnamesOraPath);
            overwriteTnsnames = !newTnsNames.equals(currentTnsNames);
        } else {
            overwriteTnsnames = true;
        }

        if (overwriteTnsnames) {
            if (Files.exists(Paths.get(tnsnamesOraPath))) {
                // Backup tnsnames file in RCV home if it already exists
                try {
                    // A failed backup is ignored, and the write below still goes ahead without a
                    // ".prev" copy.
                    Utils.copyFileContent(tnsnamesOraPath, tnsnamesOraPath + ".prev");
                } catch (IOException e) {
                    // If we cannot back up the file, ignore and move on
                }

            }
            try {
                newTnsNames.write(tnsnamesOraPath);
            } catch (IOException e) {
                throw Result.fileWriteException(tnsnamesOraPath, e);
            }
        }

        // True only when the file was written; run() uses this value just to choose its log
        // message.
        return overwriteTnsnames;
    }


    /**
     * Makes the default tnsnames.ora refer to the RCV tnsnames.ora through addIfile, and returns
     * whether it was rewritten. A missing default file, or one that is the RCV file itself, is
     * left alone and returns false.
     */
    public static boolean updateDefaultTnsnamesOra(String dbUniqueName) {
        String dbrsTnsnamesPath = FleetAgentContext.get(dbUniqueName).getTnsnamesPath();
        String defaultTnsnamesPath = TnsnamesHelper.getDefaultTnsnamesFile(dbUniqueName);
        Path defaultTnsnamesLocation = Paths.get(defaultTnsnamesPath);
        boolean needsUpdate = false;

        // If default tnsnames.ora doesn't exist, do nothing
        if (Files.exists(defaultTnsnamesLocation)) {
            // If the default tnsnames.ora is the RCV tnsnames.ora itself, then nothing to do
            if (!defaultTnsnamesPath.equals(dbrsTnsnamesPath)) {
                OraConfig defaultTnsnames = OraConfig.load(defaultTnsnamesPath);
                // addIfile reports whether it changed the config; false means the file is already
                // linked and nothing is touched.
                needsUpdate = defaultTnsnames.addIfile(dbrsTnsnamesPath);
                if (needsUpdate) {
                    // Back up existing file
                    String backupFile = defaultTnsnamesPath + ".prev";
                    try {
                        // The original is renamed rather than copied, so if the write below fails
                        // only the ".prev" file remains.
                        Files.move(defaultTnsnamesLocation,
                                Paths.get(backupFile),
                                StandardCopyOption.ATOMIC_MOVE);
                    } catch (IOException e) {
                        throw Result.fileMoveError(defaultTnsnamesPath, backupFile, e);
                    }

                    try {
                        defaultTnsnames.write(defaultTnsnamesPath);
                    } catch (IOException e) {
                        throw Result.fileWriteException(defaultTnsnamesPath, e);
                    }
                }
            }
        }
        return needsUpdate;
    }

    public static void updateRcvSqlnetOra(String dbUniqueName) {
        FleetAgentContext agent = FleetAgentContext.get(dbUniqueName);
        String walletLocation = agent.getProtectedDatabaseCache().getWalletLocation();
        updateRcvSqlnetOra(dbUniqueName, walletLocation);
    }

    // Updates the RCV sqlnet.ora with the wallet location and the TLS setting derived from dbrsnames.ora.txt
    public static void updateRcvSqlnetOra(String dbUniqueName, String walletLocation) {
        FleetAgentContext fleetAgentContext = FleetAgentContext.get(dbUniqueName);
        String dbrsnamesOra = String.join(File.separator, fleetAgentContext.getTnsAdmin(), "dbrsnames.ora.txt");

        String protocol = null;
        try {
            protocol = ConfigurationManager.getProtocolFromTnsnames(dbrsnamesOra);
        } catch (IOException e) {
            throw Result.fileReadError(dbrsnamesOra, e);
        }
        // For example "TCPS" or "tcps" turns TLS on, while "tcp" or no protocol found turns it
        // off.
        boolean tls = (protocol != null && protocol.equalsIgnoreCase("tcps"));

        String sqlnetPath = fleetAgentContext.getSqlnetPath();
        // sqlnet.ora is loaded, edited and written back in place, with no ".prev" backup unlike
        // the tnsnames files.
        Sqlnet sqlnet = Sqlnet.load(sqlnetPath);
        sqlnet.updateWallet(walletLocation);
        sqlnet.setTls(tls);
        try {
            sqlnet.write(sqlnetPath);
        } catch (IOException e) {
            throw Result.fileWriteException(sqlnetPath, e);
        }
    }
}
