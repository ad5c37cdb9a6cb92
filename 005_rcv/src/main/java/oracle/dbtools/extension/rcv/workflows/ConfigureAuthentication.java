/*
 * Configures how the extension authenticates to OCI and records that choice. The builder reads the
 * method, OCI config path and profile name from the parsed command, loads the global metadata and
 * builds an OCIAuthentication from them. run() creates the metadata file's parent directory,
 * checks that the credentials resolve, tightens API key file permissions, and saves the
 * authentication into global metadata. When a database connection is present, the config and key
 * files are then copied to every SSH node cached for that database. The auth and globalMetadata
 * fields are set only when the builder holds a parsed command.
 */
package oracle.dbtools.extension.rcv.workflows;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.stream.Collectors;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.exceptions.FilePermissionUpdateException;
import oracle.dbtools.extension.rcv.exceptions.FleetAgentException;
import oracle.dbtools.extension.rcv.models.GlobalMetadata;
import oracle.dbtools.extension.rcv.models.OCIAuthentication;
import oracle.dbtools.extension.rcv.models.database.Database;
import oracle.dbtools.extension.rcv.oci.OCIUtils;
import oracle.dbtools.extension.rcv.utils.FilePermissions;
import oracle.dbtools.extension.rcv.utils.SshHelper;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public class ConfigureAuthentication extends Workflow<OCIAuthentication> {

    private Connection conn;
    /**
     * Raw option values, kept so updateMetadata can build a fresh OCIAuthentication from them.
     */
    private OCIAuthentication.Method method;
    private String ociConfig;
    private String profileName;

    private GlobalMetadata globalMetadata;
    /**
     * Built in build() from the options, checked in validateAuthentication() and returned by
     * run().
     */
    private OCIAuthentication auth;

    private ConfigureAuthentication(Connection conn, ScriptRunnerContext ctx) {
        super(RCVCommand.SubCommand.CONFIGURE_AUTHENTICATION, conn, ctx);
        this.conn = conn;
    }

    public static class Builder extends Workflow.Builder<ConfigureAuthentication.Builder> {

        private ConfigureAuthentication configureAuthentication;

        public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
            super(command, conn, context);
            configureAuthentication = new ConfigureAuthentication(conn, context);
        }

        public Builder(Connection conn, ScriptRunnerContext context) {
            super(conn, context);
            configureAuthentication = new ConfigureAuthentication(conn, context);
        }

        /**
         * Rejects an OCI config or a profile name when the method is RESOURCE_PRINCIPAL. The
         * config is checked first, so only its error is reported when both are given. The method
         * option is expected to be non-null, since equals is called on it.
         */
        private static void checkOptions(ParsedCommand command) {
            if (command.getOptionValue(RCVOptions.Options.METHOD).equals("RESOURCE_PRINCIPAL")) {
                if (command.getOptionValue(RCVOptions.Options.OCI_CONFIG) != null) {
                    throw Result.invalidOptionException(RcvMessages.format(
                        "WF_INVALID_MUTUALLY_EXCLUSIVE",
                        RCVOptions.Options.OCI_CONFIG.getName().toLowerCase(),
                        RCVOptions.Options.METHOD.getName().toLowerCase()));
                } else if (command.getOptionValue(RCVOptions.Options.PROFILE_NAME) != null) {
                    throw Result.invalidOptionException(RcvMessages.format(
                        "WF_INVALID_MUTUALLY_EXCLUSIVE",
                        RCVOptions.Options.PROFILE_NAME.getName().toLowerCase(),
                        RCVOptions.Options.METHOD.getName().toLowerCase()));
                }
            }
        }

        @Override
        public ConfigureAuthentication build() {
            ParsedCommand command = this.getParsedCommand();
            if (command != null) {

                checkOptions(command);

                // valueOf needs the exact constant name. Text that matches no constant, such as
                // lowercase "api_key", throws IllegalArgumentException.
                OCIAuthentication.Method method = OCIAuthentication.Method.valueOf((String) command
                    .getOptionValue(RCVOptions.Options.METHOD));

                String ociConfig = (String) command.getOptionValue(RCVOptions.Options.OCI_CONFIG);
                String profileName = (String) command.getOptionValue(RCVOptions.Options.PROFILE_NAME);

                configureAuthentication.method = method;
                configureAuthentication.ociConfig = ociConfig;
                configureAuthentication.profileName = profileName;

                // Metadata is loaded at build time, so run() updates and saves this snapshot.
                configureAuthentication.globalMetadata = GlobalMetadata.load();
                configureAuthentication.auth = new OCIAuthentication(method, ociConfig, profileName);
            }

            return configureAuthentication;
        }

        @Override
        public ConfigureAuthentication.Builder self() {
            return this;
        }
    }

    /**
     * Returns the path to this command's lock file.
     */
    @Override
    public String getLockFileName() {
        // Builds the path as agent base directory, then "lock", then the subcommand name with a
        // ".lock" suffix, joined with the platform separator.
        return String.join(File.separator,
            RCVCommandBase.getAgentBaseDirectory(),
            "lock",
            RCVCommand.SubCommand.CONFIGURE_AUTHENTICATION + ".lock");
    }

    @Override
    public OCIAuthentication run() {
        WorkflowLogger logger = this.getLogger();
        logger.info("Log file: " + logger.getLogFile());

        // The order matters. The directory must exist before updateMetadata saves the file, and
        // validation runs first so credentials that fail are never written.
        this.createMetadataDirectory();
        this.validateAuthentication();
        this.updateMetadata();
        return this.auth;
    }

    private void createMetadataDirectory() {
        WorkflowLogger logger = this.getLogger();

        logger.log(Level.FINE, "Setting up environment");
        Path metadataFilePath = Paths.get(GlobalMetadata.getMetadataFile());
        Path parentDir = metadataFilePath.getParent();
        // getParent() is null for a bare file name, so nothing is created in that case.
        if (parentDir != null && !Files.exists(parentDir)) {
            try {
                Files.createDirectories(parentDir);
            } catch (IOException e) {
                logException(e);
                throw Result.directoryCreationError(parentDir.toAbsolutePath().toString(), e);
            }
        }
    }

    private void validateAuthentication() {
        WorkflowLogger logger = this.getLogger();

        logger.log(Level.FINE, "Validating authentication");

        try {
            // The provider is built only to prove the credentials resolve, and its return value is
            // discarded.
            OCIUtils.getAuthenticationDetailsProvider(auth);
        } catch (FleetAgentException e) {
            throw e;
        } catch (Exception e) {
            throw Result.uawValidateAuthenticationError(e);
        }

        // Only the API key method reads local config and key files, so only that method needs
        // their permissions tightened.
        if (method == OCIAuthentication.Method.API_KEY) {
            this.ensureApiKeyFilePermissions(auth, logger);
        }

    }

    private void ensureApiKeyFilePermissions(OCIAuthentication authentication, WorkflowLogger logger) {
        String configFile = authentication.getConfigFile();
        String keyFile = authentication.getKeyFile();

        // The config file and key file use separate try blocks so the exception names the file
        // that failed. A failure on the config file stops before the key file is touched.
        try {
            // Set the file mode to 600.
            if (!FilePermissions.is600(configFile)) {
                logger.log(Level.FINE, configFile + ": setting permissions to 600.");
                FilePermissions.set600(configFile);
            }
        } catch (IOException e) {
            throw new FilePermissionUpdateException(configFile, e);
        }

        try {
            // Set the file mode to 600.
            if (!FilePermissions.is600(keyFile)) {
                logger.log(Level.FINE, keyFile + ": setting permissions to 600.");
                FilePermissions.set600(keyFile);
            }
        } catch (IOException e) {
            throw new FilePermissionUpdateException(keyFile, e);
        }
    }

    private void updateMetadata() {
        WorkflowLogger logger = this.getLogger();
        this.getContext();

        logger.log(Level.FINE, "Updating metadata");

        globalMetadata.setAuthentication(new OCIAuthentication(method, ociConfig, profileName));
        globalMetadata.save();

        // Without a connection only the local metadata is updated. Remote nodes are reached
        // through the database's cached SSH connections.
        if (conn != null) {
            Database db = RCVCommandBase.getDatabase(conn);
            List<SshHelper> sshConnections = db.getDatabaseMetadataCache().getSshConnections();
            copyAuthenticationFilesToRemoteNodes(sshConnections);
        }
    }

    /**
     * Public and static, and reads the saved metadata from disk rather than any instance state.
     * Files are copied only for API_KEY authentication; any other method copies nothing.
     */
    public static void copyAuthenticationFilesToRemoteNode(SshHelper sshConnection) {
        GlobalMetadata globalMetadata = GlobalMetadata.load();
        OCIAuthentication auth = globalMetadata.getAuthentication();
        if (auth.getMethod().equals(OCIAuthentication.Method.API_KEY)) {
            // Copy config file and key file to the same paths on the remote node
            List<String> filePaths = new ArrayList<>();
            String userHome = System.getProperty("user.home");
            filePaths.add(auth.getConfigFile());
            // getKeyFile may throw when the profile has no key file. That case is treated like
            // null, and only the config file is copied.
            try {
                String keyFile = auth.getKeyFile();
                if (keyFile != null) {
                    filePaths.add(keyFile);
                }
            } catch (Exception e) {
                // No key file or key file not needed in profile
                // don't need to add it to the file list
            }
            // A leading ~ is expanded to the local user's home directory. For example, with home
            // /home/u, "~/.oci/config" becomes "/home/u/.oci/config".
            filePaths = filePaths.stream()
                .map(path -> path.startsWith("~") ? path.replace("~", userHome) : path)
                .collect(Collectors.toList());
            for (String f : filePaths) {
                // Source and destination are the same expanded path, so each file lands at the
                // same absolute location on the remote node.
                sshConnection.copy(f, f, true);
            }
        }
    }

    private static void copyAuthenticationFilesToRemoteNodes(List<SshHelper> sshConnections) {
        // Nodes are handled one at a time in list order.
        for (SshHelper sshConnection : sshConnections) {
            copyAuthenticationFilesToRemoteNode(sshConnection);
        }
    }

}
