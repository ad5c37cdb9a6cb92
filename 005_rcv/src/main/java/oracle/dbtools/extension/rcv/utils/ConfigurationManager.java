/*
 * Loads, caches and reads the per-database RCV configuration, and derives connection values from
 * it. getRcvConf finds the conf file through FleetAgentContext, downloads the configuration bundle
 * into the TNS admin directory when the file is missing, and reuses the cached RcvConf while the
 * file's modification time or MD5 sum is unchanged. Most accessors call getRcvConf and read a
 * pending action from the conf first, then its current state, and fall back to a name built from
 * the DB unique name. The class also imports the bundle's certificate into a wallet and reads a
 * protocol from a tnsnames file.
 */
package oracle.dbtools.extension.rcv.utils;

import com.oracle.bmc.recovery.model.FetchProtectedDatabaseConfigurationDetails;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.dbtools.core.jdbc.tns.TNSEntry;
import oracle.dbtools.core.jdbc.tns.TNSNames;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.models.LogArchiveDestination;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.models.database.ProtectedDatabaseCache;
import oracle.dbtools.extension.rcv.models.rcvconf.Action;
import oracle.dbtools.extension.rcv.models.rcvconf.CurrentState;
import oracle.dbtools.extension.rcv.models.rcvconf.LogArchiveDestinationGroupAction;
import oracle.dbtools.extension.rcv.models.rcvconf.RcvConf;
import oracle.dbtools.extension.rcv.oci.RecoveryClientManager;
import oracle.dbtools.extension.rcv.workflows.WorkflowLogger;
import oracle.security.pki.OracleWallet;

public class ConfigurationManager {
    /**
     * File names inside the TNS admin directory. The fallback download writes RCV_CONF and
     * DBRS_NAMES, and getCertificatePath resolves CERT_PEM.
     */
    public static final String RCV_CONF = "rcv.conf.txt";
    public static final String DBRS_NAMES = "dbrsnames.ora.txt";
    public static final String CERT_PEM = "certChainPem.txt";

    /**
     * Keyed by DB unique name. An entry is replaced whenever the file is reloaded, and nothing in
     * this class removes entries.
     */
    private static ConcurrentHashMap<String, RcvConf> rcvConfMap = new ConcurrentHashMap<>();

    /**
     * Downloads the bundle when the file is missing, which is why the accessors below use the
     * result without a null check.
     */
    public static RcvConf getRcvConf(String dbUniqueName) {
        return getRcvConf(dbUniqueName, true);
    }

    /**
     * Returns null only when the file is absent and downloadIfNotExists is false.
     */
    public static RcvConf getRcvConf(String dbUniqueName, boolean downloadIfNotExists) {
        FleetAgentContext fleetAgentContext = FleetAgentContext.get(dbUniqueName);
        ProtectedDatabaseCache protectedDatabaseCache = fleetAgentContext.getProtectedDatabaseCache();
        String rcvConfTxt = fleetAgentContext.getRcvConfFile();

        String currentMd5Sum = null;
        if (!Files.exists(Path.of(rcvConfTxt))) {
            if (!downloadIfNotExists) {
                return null;
            }

            // Existence is not checked again after the download, so the load below reads whatever
            // is at rcvConfTxt.
            downloadAndUnzipConfigBundle(protectedDatabaseCache.getEndpoint(), protectedDatabaseCache.getOcid(), fleetAgentContext.getTnsAdmin());
        }
        File f = new File(rcvConfTxt);
        if (rcvConfMap.containsKey(dbUniqueName)) {
            RcvConf rcvConf = rcvConfMap.get(dbUniqueName);
            // The cheap modification-time check runs first. A matching timestamp returns the
            // cached object without reading the file.
            if (rcvConf.getLastModified() == f.lastModified()) {
                return rcvConf;
            }

            // Get md5sum to check if the content is same
            try {
                // Digest failures are swallowed. currentMd5Sum then stays null and the file is
                // parsed again.
                currentMd5Sum = Utils.getMD5Sum(rcvConfTxt);
            }
            catch (NoSuchAlgorithmException | IOException e) {}

            if (currentMd5Sum != null) {
                String cachedMd5Sum = rcvConfMap.get(dbUniqueName).getMd5sum();
                // Handles a rewrite that leaves the content unchanged: the timestamp differs but
                // the sums match, so the cached object is still returned.
                if (cachedMd5Sum != null && cachedMd5Sum.equals(currentMd5Sum)) {
                    return rcvConf;
                }
            }
        }

        try {
            // Two threads that miss the cache at the same time may both load the file; the last
            // put wins.
            RcvConf rcvConf = RcvConf.load(rcvConfTxt, dbUniqueName);
            rcvConfMap.put(dbUniqueName, rcvConf);
            return rcvConf;
        }
        catch (IOException e) {
            RCVCommandBase.getLogger().getLogger().log(Level.FINE, e.getMessage(), e);
            // The IOException becomes unchecked and only its message is kept. The full cause is
            // logged at FINE.
            throw new RuntimeException("Failed to parse RCV conf " + rcvConfTxt + ": " + e.getMessage());
        }
    }

    /**
     * A database whose conf fails to download or parse is logged at FINE and skipped, and null
     * results are dropped. The output keeps the input order but can be shorter than the input.
     */
    public static List<RcvConf> getRcvConfigs(String[] dbUniqueNames, WorkflowLogger logger, boolean downloadIfNotExist) {
        List<RcvConf> rcvConfs = new ArrayList<>();
        for (String dbUniqueName : dbUniqueNames) {
            RcvConf rcvConf;
            try {
                rcvConf = getRcvConf(dbUniqueName, downloadIfNotExist);
            }
            catch (Exception e) {
                logger.getLogger().log(Level.FINE, "Failed to download or parse rcv.conf file for " + dbUniqueName, e);
                continue;
            }

            if (rcvConf != null) {
                rcvConfs.add(rcvConf);
            }
        }

        return rcvConfs;
    }

    public static List<RcvConf> getRcvConfigs(boolean downloadIfNotExist, WorkflowLogger logger) {
        // Each database subdirectory name is treated as a DB unique name.
        String[] subdirectories = RCVCommandBase.getDatabaseSubsubdirectories();
        return getRcvConfigs(subdirectories, logger, downloadIfNotExist);
    }

    /**
     * Priority is the catalog-connection action's first payload element, then the current state's
     * alias, then a default such as "PROD" giving "PROD_DBRS". An action with an empty payload
     * goes straight to the default without consulting the current state.
     */
    public static String getCatalogAlias(String dbUniqueName) {
        RcvConf rcvConf = getRcvConf(dbUniqueName);
        Optional<Action<String>> actionOptional = rcvConf.getActions().getRmanCatalogConnectionAction();
        if (actionOptional.isPresent()) {
            String[] payload = actionOptional.get().getPayload();
            if (payload.length > 0) {
                return payload[0];
            }
        }
        else {
            Optional<String> aliasOptional = rcvConf.getCurrentState().getRmanCatalogConnection();
            if (aliasOptional.isPresent()) {
                return aliasOptional.get();
            }
        }

        return updateAliasWithDbUniqueName(dbUniqueName, "DBRS");
    }

    /**
     * Downloads and unzips the full configuration bundle. When the service reports the
     * {@code CaBundle} resource as unknown, falls back to fetching and
     * writing only the {@code rcv.conf} and {@code tnsnames} configuration files directly.
     */
    public static void downloadAndUnzipConfigBundle(String endpoint, String protectedDatabaseId, String downloadDirectory) {
        RecoveryClientManager recoveryClientManager = new RecoveryClientManager(endpoint, null);
        try {
            final String downloadPath = downloadDirectory + File.separatorChar + "config.zip";
            recoveryClientManager.getConfiguration(
                    protectedDatabaseId,
                    FetchProtectedDatabaseConfigurationDetails.ConfigurationType.All,
                    downloadPath);
            Utils.unzipFile(downloadPath, downloadDirectory);
        } catch (Exception e) {
            // The fallback is chosen only by matching this text in the cause's message. The
            // fallback writes no certificate file, so importRecoveryServiceCertificate then does
            // nothing.
            if (e.getCause() != null && e.getCause().getMessage() != null
                    && e.getCause().getMessage().contains("Unknown resource CaBundle")) {
                // The CaBundle resource type is not supported by the service.
                // Fall back to downloading individual configuration files only.
                String rcvConfPath = downloadDirectory + File.separator + RCV_CONF;
                recoveryClientManager.getConfiguration(
                        protectedDatabaseId,
                        FetchProtectedDatabaseConfigurationDetails.ConfigurationType.Rcvconf,
                        rcvConfPath);
                recoveryClientManager.getConfiguration(
                        protectedDatabaseId,
                        FetchProtectedDatabaseConfigurationDetails.ConfigurationType.Tnsnames,
                        downloadDirectory + File.separator + DBRS_NAMES);
            } else {
                // This rethrow compiles without a throws clause because the try block throws no
                // checked exceptions, so e is unchecked here.
                throw e;
            }
        }
    }

    /**
     * The wallet location comes from the protected-database cache, while the certificate path
     * comes from FleetAgentContext. The import is skipped when no PEM file exists.
     */
    public static void importRecoveryServiceCertificate(String dbUniqueName) {
        ProtectedDatabaseCache protectedDatabaseCache = RCVCommandBase.getProtectedDatabaseCache(dbUniqueName);
        final String walletLocation = protectedDatabaseCache.getWalletLocation();
        Path certPath = getCertificatePath(dbUniqueName);
        if (Files.exists(certPath)) {
            OracleWallet wallet = WalletManager.createWallet(walletLocation);
            WalletManager.addCertificate(wallet, certPath);
        }
    }

    /**
     * Returns the protocol of the first entry whose descriptor has a case-insensitive
     * (PROTOCOL=value), or null if no entry does. For example, "(ADDRESS=(PROTOCOL=TCPS)(HOST=h))"
     * yields "TCPS". The regex allows no spaces around '='.
     */
    public static String getProtocolFromTnsnames(String tnsnamesPath) throws IOException {
        TNSNames tnsNames = TnsnamesHelper.getTnsNames(tnsnamesPath);
        Collection<TNSEntry> tnsEntries = tnsNames.tnsEntries();
        for (TNSEntry entry : tnsEntries) {
            String value = entry.getConnectionDescriptor();
            String regex = "(?i)\\(protocol=([^\\)]+)\\)";
            Pattern pattern = Pattern.compile(regex);
            Matcher matcher = pattern.matcher(value);

            if (matcher.find()) {
                return matcher.group(1);
            }
        }

        return null;
    }

    public static Path getCertificatePath(String dbUniqueName) {
        return Paths.get(FleetAgentContext.get(dbUniqueName).getTnsAdmin() + File.separator + CERT_PEM);
    }

    /**
     * Only an ADD action supplies the entries. Any other operation type falls to the default and
     * skips the current state. The current-state aliases are used only when no action exists.
     */
    public static List<String> getWalletEntriesFromRcvConf(String dbUniqueName) {
        RcvConf rcvConf = getRcvConf(dbUniqueName);
        Optional<Action<String>> actionOptional = rcvConf.getActions().getWalletEntriesAction();
        if (actionOptional.isPresent()) {
            Action<String> action = actionOptional.get();
            String opType = action.getOperationType();
            String[] payload = action.getPayload();
            if (opType.equalsIgnoreCase("ADD")) {
                // List.of returns an unmodifiable list and rejects null elements.
                return List.of(payload);
            }
        }
        else {
            CurrentState currentState = rcvConf.getCurrentState();
            Optional<String[]> aliasesOptional = currentState.getTnsAliases();
            if (aliasesOptional.isPresent()) {
                String[] tnsAliases = aliasesOptional.get();
                return List.of(tnsAliases);
            }
        }

        return List.of(updateAliasWithDbUniqueName(dbUniqueName, "DBRS"));
    }

    /**
     * Reads only the current state; pending actions are not consulted.
     */
    public static Optional<String> getVpcUserNameFromRcvConf(String dbUniqueName) {
        RcvConf rcvConf = getRcvConf(dbUniqueName);
        return rcvConf.getCurrentState().getVpcUser();
    }

    /**
     * Unlike the other accessors, this method combines both sources: entries from an ADD action
     * come first, followed by every current-state entry. Duplicates are kept.
     */
    public static List<LogArchiveDestination> getLogArchiveDestinationGroups(String dbUniqueName) {
        RcvConf rcvConf = getRcvConf(dbUniqueName);
        List<LogArchiveDestination> destinations = new ArrayList<>();
        Optional<LogArchiveDestinationGroupAction> actionOptional = rcvConf.getActions().getLogArchiveDestinationGroupsAction();
        if (actionOptional.isPresent()) {
            LogArchiveDestinationGroupAction action = actionOptional.get();
            if (action.getOperationType().equalsIgnoreCase("ADD")) {
                destinations.addAll(List.of(action.getPayload()));
            }
        }

        Optional<LogArchiveDestination[][]> destinationsOptional = rcvConf.getCurrentState().getLogArchiveDestinationGroups();
        // Flattens the groups in order, so [[a,b],[c]] becomes a, b, c.
        destinationsOptional.ifPresent(logArchiveDestinations -> destinations.addAll(Arrays.stream(logArchiveDestinations).flatMap(Arrays::stream).collect(Collectors.toList())));

        return destinations;
    }

    public static String updateAliasWithDbUniqueName(String dbUniqueName, String alias) {
        String newAlias = dbUniqueName + "_" + alias;
        // Caps the alias at 30 characters. "MYDB" gives "MYDB_DBRS", but a 28-character name plus
        // "_DBRS" is 33 characters and is cut back to end in "_D".
        return newAlias.substring(0, Math.min(newAlias.length(), 30));
    }
}
