/*
 * Looks up, validates, saves and copies SQLcl named connections held in the dbtools connection
 * storage. Lookups load every stored definition and match the name exactly; the Optional lookup
 * also opens a test connection and keeps the first definition that logs on. Saving either writes a
 * definition plus ojdbc.properties directly, or runs SQLcl conn -save on the current session and
 * then swaps the stored alias for the full tnsnames descriptor. Propagation deletes same-named
 * connections on each remote node through SQLcl over SSH, then copies the local connection folder
 * there.
 */
package oracle.dbtools.extension.rcv.utils;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Collectors;

import oracle.dbtools.core.collections.ConfigurationProperties;
import oracle.dbtools.core.connections.api.Connections;
import oracle.dbtools.core.connections.storage.ConnectionDefinition;
import oracle.dbtools.core.connections.storage.ConnectionStorage;
import oracle.dbtools.core.connections.util.ConnectionsSupport;
import oracle.dbtools.core.io.file.HomeFolder;
import oracle.dbtools.core.jdbc.tns.TNSEntry;
import oracle.dbtools.core.jdbc.tns.TNSNames;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;
import oracle.dbtools.extension.rcv.workflows.Result;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectionContext;
import oracle.dbtools.runner.SqlClCommandsRunner;

public class NamedConnectionsManager {

    /**
     * Loads every stored connection directory on each call and keeps all definitions whose name
     * matches exactly, case included. Duplicates come back as several entries, and no match gives
     * an empty list.
     */
    public static List<ConnectionDefinition> getConnectionDefinitions(String connectionName) {
        return ConnectionStorage.instance().listConnectionDirectories().stream()
            .map(ConnectionStorage.instance()::loadConnection)
            .filter(cd -> cd.getConnectionName().equals(connectionName))
            .collect(Collectors.toList());
    }

    /**
     * Returns the first matching definition that can log on. Each candidate costs a real database
     * connection, and definitions that fail are skipped silently.
     */
    public static Optional<ConnectionDefinition> getConnectionDefinition(String connectionName) {
        for (ConnectionDefinition definition : getConnectionDefinitions(connectionName)) {
            if (isConnectionDefinitionValid(connectionName, definition)) {
                return Optional.of(definition);
            }
        }
        return Optional.empty();
    }

    /**
     * Logs on with the stored userName, the wallet password and the internal_logon role, then
     * closes the connection at once. Only a SQLException marks the definition invalid; other
     * exceptions reach the caller.
     */
    private static boolean isConnectionDefinitionValid(String connectionName, ConnectionDefinition definition) {
        ConnectionsSupport support = ConnectionsSupport.builder().build();
        try {
            ConfigurationProperties dbtoolsProps = definition.getDbtoolsProperties();
            ConfigurationProperties ojdbcProps = definition.getOjdbcProperties();
            String username = dbtoolsProps.getProperty("userName");
            TextSecret password = definition.getWallet().getPassword();
            String role = ojdbcProps.getProperty("internal_logon");
            try (Connection conn = support.openConnection(connectionName, username, password, role)) {
                return conn != null;
            }
        } catch (SQLException e) {
            return false;
        }
    }

    /**
     * Null when no definition with this name can log on, even if one is stored.
     */
    public static Connections.Identifier getConnectionDefinitionId(String connectionName) {
        Optional<ConnectionDefinition> existingConnectionDefinition = getConnectionDefinition(connectionName);
        return existingConnectionDefinition
            .map(ConnectionDefinition::getIdentifier)
            .orElse(null);
    }

    /**
     * Checks presence only and opens no connection.
     */
    public static boolean connectionExists(String connectionName) {
        return !getConnectionDefinitions(connectionName).isEmpty();
    }

    /**
     * Any exception while opening, not only a SQLException, yields an empty Optional.
     */
    public static Optional<Connection> getConnection(String connectionName) {
        ConnectionsSupport support = ConnectionsSupport.builder().build();
        try {
            return Optional.ofNullable(support.openConnection(connectionName));
        } catch (Exception e) {
            return Optional.empty();
        }
    }

    public static void deleteConnection(String connectionName) {
        ConnectionStorage storage = ConnectionStorage.of(HomeFolder.builder().build());
        storage.deleteConnection(connectionName);
    }

    public static void saveConnection(String connectionName, String connectString, String userName, TextSecret password, String privilege) {
        ConnectionStorage storage = ConnectionStorage.of(HomeFolder.builder().build());
        // Support is bound to the same storage, so the definition it stores lands where the
        // deletes in the overload act.
        ConnectionsSupport connectionsSupport = ConnectionsSupport.of(storage);
        saveConnection(storage, connectionsSupport, connectionName, connectString, userName, password, privilege);
    }

    static void saveConnection(ConnectionStorage storage, ConnectionsSupport connectionsSupport, String connectionName, String connectString, String userName, TextSecret password, String privilege) {
        List<ConnectionDefinition> connectionDefinitions = storage.listConnectionDirectories().stream()
                .map(storage::loadConnection)
                .filter(cd -> cd.getConnectionName().equals(connectionName))
                .collect(Collectors.toList());
        // deleteConnection is called once for each stored definition with this name; two
        // duplicates mean two deletes before the new definition is created.
        for (int i = 0; i < connectionDefinitions.size(); i++) {
            storage.deleteConnection(connectionName);
        }

        ConnectionDefinition def;
        // The definition gets a copy of the password, and the copy is closed in finally even if
        // creation throws; the caller's secret is not closed here.
        TextSecret storedPassword = TextSecret.copyOf(password);
        try {
            def = connectionsSupport.createOracleConnectionDefinition(
                    connectionName,
                    connectString,
                    userName,
                    storedPassword);
        } finally {
            storedPassword.close();
        }
        connectionsSupport.storeConnection(def);

        // Set internal logon property if needed
        ConfigurationProperties.Builder builder = ConfigurationProperties.builder();
        // internal_logon is written only for a non-null privilege; otherwise ojdbc.properties is
        // stored with no entries.
        if (privilege != null) {
            builder.put("internal_logon", privilege);
        }

        storage.storeObject(def.getIdentifier(),
                "ojdbc.properties",
                builder.build(),
            (configurationProperties, outputStream) -> ConnectionDefinition.outputProperties(configurationProperties, outputStream));
    }

    /**
     * Saves the session behind ctx under connectionName through SQLcl, then rewrites the stored
     * connect string if the session's thin URL names a tnsnames alias. A null conn, a null ctx or
     * no current connection makes this a no-op.
     */
    public static void saveConnection(Connection conn, ScriptRunnerContext ctx, String connectionName) {
        if (conn == null || ctx == null || ctx.getCurrentConnection() == null) {
            return;
        }
        try {
            // Check if connection is already saved
            Optional<ConnectionDefinition> existingConnectionDefinition = getConnectionDefinition(connectionName);

            if(existingConnectionDefinition.isPresent()) {
                ConnectionContext connectionContext = ctx.getService(ConnectionContext.class);
                // A definition that logs on, combined with a session opened by the STORE
                // connector, returns without saving again.
                if (connectionContext != null && connectionContext.getCurrentConnectorType() != null &&
                                connectionContext.getCurrentConnectorType().getName().equalsIgnoreCase("STORE")) {
                    return;
                }
            }

            // Without a valid definition, SQLcl creates one. Empty output or an already-exists
            // message counts as failure, as when a same-named definition is stored but failed the
            // logon check.
            if (existingConnectionDefinition.isEmpty()) {
                SqlClCommandsRunner commandsRunner = SqlClCommandsRunner.builder().connection(ctx.getCurrentConnection()).context(ctx).build();
                String output = commandsRunner.run("conn -save " + connectionName + " -savepwd");
                if (output == null || output.isEmpty() || output.contains("already exists")){
                    throw Result.namedConnectionSaveSqlclException(connectionName);
                }
            } else {
                SqlClCommandsRunner commandsRunner = SqlClCommandsRunner.builder().connection(ctx.getCurrentConnection()).context(ctx).build();
                // An existing definition is overwritten with -replace, so only empty output counts
                // as failure.
                String output = commandsRunner.run("conn -save " + connectionName + " -savepwd -replace");
                if (output == null || output.isEmpty()){
                    throw Result.namedConnectionSaveSqlclException(connectionName);
                }
            }

            // Looked up again so the rewrite below acts on the definition SQLcl just wrote.
            existingConnectionDefinition = getConnectionDefinition(connectionName);

            if(existingConnectionDefinition.isPresent()) {
                ConnectionDefinition connectionDefinition = existingConnectionDefinition.get();
                try {
                    String url = conn.getMetaData().getURL();
                    // For jdbc:oracle:thin:@SALESDB, the remainder SALESDB is compared
                    // case-insensitively with each alias in the database's default tnsnames file.
                    // A remainder that matches no alias leaves the definition unchanged.
                    if (url.strip().startsWith("jdbc:oracle:thin:@")) {
                        url = url.substring("jdbc:oracle:thin:@".length());
                        String dbUniqueName = RCVCommandBase.getDbUniqueName(conn);
                        String tnsnamesPath = TnsnamesHelper.getDefaultTnsnamesFile(dbUniqueName);
                        // With no tnsnames file, the saved connection keeps the alias as its
                        // connect string.
                        if (!Files.exists(Paths.get(tnsnamesPath))) {
                            return;
                        }
                        TNSNames tnsNames = TnsnamesHelper.getTnsNames(tnsnamesPath);
                        for (String alias : tnsNames.nsNames()) {
                            if (alias.equalsIgnoreCase(url)) {
                                // Copy the descriptor and set it in the dbtools.properties
                                TNSEntry entry = tnsNames.getTNSEntry(alias);
                                String descriptors = entry.getConnectionDescriptor();
                                ConfigurationProperties properties = existingConnectionDefinition.get().getDbtoolsProperties();
                                // The full descriptor replaces connectionString, so the saved
                                // connection no longer depends on the alias resolving.
                                properties = properties.withProperty("connectionString", descriptors);
                                ConnectionStorage.instance().storeObject(
                                        connectionDefinition.getIdentifier(),
                                        "dbtools.properties",
                                        properties,
                                        (configurationProperties, outputStream) -> ConnectionDefinition.outputProperties(configurationProperties, outputStream));
                                break;
                            }
                        }
                    }
                } catch (SQLException e) {
                    throw new RuntimeException(e);
                }
            }
        } catch (IOException e) {
            throw Result.namedConnectionSaveException(connectionName, e);
        }
    }

    /**
     * Maps the db unique name to its connection name and copies that connection only when it logs
     * on locally. A null or blank name does nothing.
     */
    public static void propagateSysbackupNamedConnectionToRemoteNodes(String dbUniqueName, List<SshHelper> sshConnections) {
        if (dbUniqueName == null || dbUniqueName.isBlank()) {
            return;
        }
        String connectionName = FleetAgentContext.getConnectionName(dbUniqueName);
        if (getConnectionDefinition(connectionName).isPresent()) {
            propagateNamedConnectionToRemoteNodes(connectionName, sshConnections);
        }
    }

    public static void propagateNamedConnectionToRemoteNodes(String connectionName, List<SshHelper> sshConnections) {
        for (SshHelper sshConnection : sshConnections) {
            propagateNamedConnection(connectionName, sshConnection);
        }
    }

    /**
     * Runs the sql binary, at a path built from the local SQL_HOME, on the remote node with /nolog
     * to list saved connections. Each output line containing the name adds one cm delete, and all
     * of them are sent in a single echo -e so that \n becomes a line break. The folder is copied
     * to the same path even when the listing failed. Without a local folder nothing happens.
     */
    public static void propagateNamedConnection(String connectionName, SshHelper sshConnection) {
        String connectionFolder = getConnectionFolder(connectionName);
        String sqlclHome = System.getenv("SQL_HOME");
        String sqlPath = String.join(File.separator, sqlclHome, "bin", "sql");
        if (connectionFolder != null) {
            SystemCommand.ExecutionResult executionResult = sshConnection.executeCommand(String.format("echo 'cm list' | %s /nolog", sqlPath));
            if (executionResult.getReturnCode() == 0) {
                // Remove any existing remote connection with the same name before copying
                StringBuilder sb = new StringBuilder();
                String[] lines = executionResult.getOutput().split("\n");
                for (String line : lines) {
                    if (line.contains(connectionName)) {
                        sb.append("cm delete -conn ").append(connectionName).append(";\n");
                    }
                }
                if (sb.length() > 0) {
                    sshConnection.executeCommand(String.format("echo -e '%s' | %s /nolog", sb, sqlPath));
                }
            }
            sshConnection.copy(connectionFolder, connectionFolder);
        }
    }

    /**
     * Takes the first stored directory with the name, without testing a logon, and resolves it
     * under the system home folder's connections path; null if none matches.
     */
    public static String getConnectionFolder(String connectionName) {
        Optional<String> id = ConnectionStorage.instance().listConnectionDirectories().stream()
                .filter(dir -> {
                    ConnectionDefinition cd = ConnectionStorage.instance().loadConnection(dir);
                    return cd.getConnectionName().equals(connectionName);
                })
                .findFirst();
        if (id.isPresent())
            return HomeFolder.ofSystem().connectionsPath().resolve(id.get()).toString();
        return null;
    }

    /**
     * Returns the wallet password of the first definition that logs on, or null when none does.
     */
    public static TextSecret getPasswordForConnection(String connectionName) {
        Optional<ConnectionDefinition> definition = getConnectionDefinition(connectionName);
        TextSecret secret = definition
                .map(connectionDefinition -> connectionDefinition.getWallet().getPassword())
                .orElse(null);
        assert secret != null;
        if (secret == null) {
            return null;
        }
        char[] passwordChars = secret.map( chars -> Arrays.copyOf(chars, chars.length));
        return secret;
    }
}
