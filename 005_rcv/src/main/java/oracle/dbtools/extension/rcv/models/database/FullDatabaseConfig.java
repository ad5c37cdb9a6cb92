/*
 * Runs srvctl "config db" from an Oracle home to discover a database's configuration. Each output
 * line is matched against the LineType patterns to fill a Builder, and the built result is cached
 * per unique name. When that output lacks nodes or instances, it runs srvctl "status database"
 * instead and pairs each instance with its node in output order. The built object finds this
 * host's instance by matching the node list against the local short and fully qualified host
 * names, and lazily derives the remote nodes and one SSH connection per remote node. A missing
 * srvctl or a failing config run yields an empty Optional rather than an exception.
 */
package oracle.dbtools.extension.rcv.models.database;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.models.RCVContext;
import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;
import oracle.dbtools.extension.rcv.utils.SshHelper;

public class FullDatabaseConfig implements DatabaseConfig {
    /**
     * Each pattern captures the rest of the line after its label and whitespace. They are applied
     * with matches(), so the whole line must fit: "Database name: ORCL" captures "ORCL".
     */
    private static final Pattern databaseNamePattern = Pattern.compile("Database name:\\s+(.*)");
    private static final Pattern oracleHomePattern = Pattern.compile("Oracle home:\\s+(.*)");
    private static final Pattern oracleUserPattern = Pattern.compile("Oracle user:\\s+(.*)");
    private static final Pattern SpFilePattern = Pattern.compile("Spfile:\\s+(.*)");
    private static final Pattern passwordFilePattern = Pattern.compile("Password file:\\s+(.*)");
    private static final Pattern rolePattern = Pattern.compile("Database role:\\s+(.*)");
    private static final Pattern databaseInstancesPattern = Pattern.compile("Database instances:\\s+(.*)");
    private static final Pattern singleDatabaseInstancePattern = Pattern.compile("Database instance:\\s+(.*)");
    private static final Pattern nodesPattern = Pattern.compile("Configured nodes:\\s+(.*)");
    /**
     * Matches both running and stopped instances, so "Instance orcl1 is not running on node host1"
     * still captures instance "orcl1" and node "host1".
     */
    private static final Pattern instanceStatusPattern = Pattern.compile("Instance (\\S+) is (?:not )?running on node (\\S+)");

    /**
     * Only successful lookups are stored, so a failed srvctl call is retried on the next request
     * for the same name.
     */
    private static ConcurrentHashMap<String, FullDatabaseConfig> dbConfigMap = new ConcurrentHashMap<>();
    private String dbUniqueName;
    private String databaseName;
    private String oracleHome;
    private String oracleUser;
    private String spFile;
    private String passwordFile;
    private String[] databaseInstances;
    private String[] nodes;
    private List<String> remoteNodes = new ArrayList<>(); // subset of nodes which aren't local
    /**
     * Filled lazily by getSshConnections.
     */
    private List<SshHelper> sshConnections = new ArrayList<>();
    private String role;
    /**
     * Holds the result of getOracleSid; it stays null, and the search is rerun, while no node
     * matches this host.
     */
    private String oracleSid;
    
    private FullDatabaseConfig(Builder builder) {
        this.dbUniqueName = builder.dbUniqueName;
        this.databaseName = builder.databaseName;
        this.oracleHome = builder.oracleHome;
        this.oracleUser = builder.oracleUser;
        this.spFile = builder.spFile;
        this.passwordFile = builder.passwordFile;
        this.role = builder.role;
        // With no node list, the database is taken to run only on the local host; with no
        // instances, the array is empty and getOracleSid can match nothing.
        this.nodes = Objects.requireNonNullElseGet(builder.nodes, () -> new String[] { RCVContext.getLocalHost() });
        this.databaseInstances = Objects.requireNonNullElseGet(builder.databaseInstances, () -> new String[0]);
    }

    @Override
    public String getDbUniqueName() {
        return dbUniqueName;
    }

    public String getDatabaseName() {
        return databaseName;
    }

    @Override
    public String getOracleHome() {
        return oracleHome;
    }

    public String getOracleUser() {
        return oracleUser;
    }

    public String getSpFile() {
        return spFile;
    }

    public String getPasswordFile() {
        return passwordFile;
    }

    public String[] getDatabaseInstances() {
        return databaseInstances;
    }

    public String[] getNodes() {
        return nodes;
    }

    public String getRole() {
        return role;
    }

    @Override
    public String getOracleSid() {
        // Nodes and instances are paired by index, and the length check guards against a shorter
        // instance list. For example, nodes {"host1","host2"} with instances {"orcl1","orcl2"} on
        // local host "host2" give "orcl2".
        if (oracleSid == null) {
            // Give precedence to a node list match with the short host name
            String shortHostName = RCVContext.getLocalHost();
            for (int i = 0; i < nodes.length; i++) {
                if (nodes[i].equalsIgnoreCase(shortHostName) && databaseInstances.length > i) {
                    oracleSid = databaseInstances[i];
                    return oracleSid;
                }
            }
            // Check node list for a match with the fully qualified domain name
            String fqdn = RCVContext.getLocalHost(true);
            for (int i = 0; i < nodes.length; i++) {
                if (nodes[i].equalsIgnoreCase(fqdn) && databaseInstances.length > i) {
                    oracleSid = databaseInstances[i];
                    return oracleSid;
                }
            }
        }
        // Null when neither host name form appears in the node list with an instance at the same
        // index.
        return oracleSid;
    }

    public List<String> getRemoteNodes() {
        // An empty list stands for "not yet computed", so a database whose only node is local
        // rescans on each call and still returns an empty list.
        if (remoteNodes.isEmpty()) {
            String shortHostName = RCVContext.getLocalHost();
            String fqdn = RCVContext.getLocalHost(true);
            for (String node : nodes) {
                if (!node.equalsIgnoreCase(shortHostName) && !node.equalsIgnoreCase(fqdn)) {
                    remoteNodes.add(node);
                }
            }
        }
        return remoteNodes;
    }

    public List<SshHelper> getSshConnections() {
        // getRemoteNodes is called for its side effect of filling remoteNodes; connections are
        // added in node order, one per remote node.
        if (sshConnections.isEmpty()) {
            getRemoteNodes();
            for (String remoteNode : remoteNodes) {
                sshConnections.add(RCVContext.getSshConnection(remoteNode, null));
            }
        }
        return sshConnections;
    }

    public static Optional<FullDatabaseConfig> getDatabaseConfig(String dbUniqueName) {
        // Uses the home from RCVCommandBase.getOracleHome.
        return getDatabaseConfig(RCVCommandBase.getOracleHome(), dbUniqueName);
    }

    public static Optional<FullDatabaseConfig> getDatabaseConfig(String oracleHome,
                                                                 String dbUniqueName) {
        // A cache hit ignores the oracleHome argument, so the home used by the first successful
        // lookup decides the result. A null name throws NullPointerException from
        // ConcurrentHashMap.
        if (dbConfigMap.containsKey(dbUniqueName)) {
            return Optional.of(dbConfigMap.get(dbUniqueName));
        }

        // For example, home "/u01/app/oracle/db" gives "/u01/app/oracle/db/bin/srvctl".
        String srvctl = String.join(File.separator, oracleHome, "bin", "srvctl");

        if (!Files.exists(Path.of(srvctl))) {
            return Optional.empty();
        }

        // ORACLE_HOME is set so srvctl runs against the chosen home.
        SystemCommand.ExecutionResult result = new SystemCommand()
                                    .setEnvironmentVariable("ORACLE_HOME", oracleHome)
                                    .run(srvctl, "config", "db", "-db", dbUniqueName);
        if (result.getReturnCode() == 0) {
            Builder builder = new Builder().dbUniqueName(dbUniqueName);
            String output = result.getOutput();
            // Within a line, the first LineType that matches wins because of the break. A later
            // line with the same label overwrites the earlier value in the builder.
            String[] lines = output.split("\n");
            for (String line : lines) {
                for (LineType type : LineType.values()) {
                    Matcher matcher = type.getPattern().matcher(line);
                    if (matcher.matches()) {
                        type.getConsumer().accept(builder, matcher);
                        break;
                    }
                }
            }
            if (builder.nodes == null || builder.databaseInstances == null) {
                // nodes or instances missing from the config output; read them from the database status instead
                SystemCommand.ExecutionResult statusResult = new SystemCommand()
                                                .setEnvironmentVariable("ORACLE_HOME", oracleHome)
                                                .run(srvctl, "status", "database", "-db", dbUniqueName);
                // When the status run succeeds, both arrays are replaced even if config output
                // supplied one of them.
                if (statusResult.getReturnCode() == 0) {
                    output = statusResult.getOutput();
                    lines = output.split("\n");
                    List<Matcher> matchers = Arrays.stream(lines)
                                                    .map(instanceStatusPattern::matcher)
                                                    .filter(Matcher::matches)
                                                    .collect(Collectors.toList());

                    // If no status line matches, both arrays are empty rather than null. The
                    // constructor's local-host default then does not apply, and getOracleSid
                    // returns null.
                    builder.nodes = new String[matchers.size()];
                    builder.databaseInstances = new String[matchers.size()];

                    for (int i = 0; i < matchers.size(); i++) {
                        Matcher matcher = matchers.get(i);
                        builder.databaseInstances[i] = matcher.group(1);
                        builder.nodes[i] = matcher.group(2);
                    } 
                } else {
                    String error = String.format("Failed to run %s: %s", srvctl + " status database -db " + dbUniqueName, statusResult.getOutput());
                    RCVCommandBase.getLogger().log(Level.FINE, error);
                }
            }
            FullDatabaseConfig config = builder.build();

            // put in the config map for caching
            dbConfigMap.putIfAbsent(dbUniqueName, config);
            // Returns this call's own instance even when putIfAbsent kept one cached earlier by
            // another thread.
            return Optional.of(config);
        } else {
            // not a critical failure; just return empty optional
            String error = String.format("Failed to run %s: %s", srvctl + " config db -db " + dbUniqueName, result.getOutput());
            RCVCommandBase.getLogger().log(Level.FINE, error);
        }

        return Optional.empty();
    }

    /**
     * Maps each srvctl label to the builder setter for its captured value.
     */
    private enum LineType {
        DB_NAME(databaseNamePattern, (builder, matcher) -> builder.databaseName(matcher.group(1))),
        ORACLE_HOME(oracleHomePattern, (builder, matcher) -> builder.oracleHome(matcher.group(1))),
        ORACLE_USER(oracleUserPattern, (builder, matcher) -> builder.oracleUser(matcher.group(1))),
        SP_FILE(SpFilePattern, (builder, matcher) -> builder.spFile(matcher.group(1))),
        PASSWORD_FILE(passwordFilePattern, (builder, matcher) -> builder.passwordFile(matcher.group(1))),
        ROLE(rolePattern, (builder, matcher) -> builder.role(matcher.group(1))),
        /**
         * Only the whole value is trimmed before the comma split, so "orcl1,orcl2" gives
         * {"orcl1","orcl2"}, while "a, b" gives {"a"," b"}.
         */
        DB_INSTANCES(databaseInstancesPattern, (builder, matcher) -> builder.databaseInstances(matcher.group(1).trim().split(","))),
        /**
         * The singular label is parsed the same way, so "orcl" gives the one-element array
         * {"orcl"}.
         */
        SINGLE_DB_INSTANCE(singleDatabaseInstancePattern, (builder, matcher) -> builder.databaseInstances(matcher.group(1).trim().split(","))),
        NODES(nodesPattern, (builder, matcher) -> builder.nodes(matcher.group(1).trim().split(",")));
        
        private Pattern pattern;
        private BiConsumer<Builder, Matcher> consumer;

        private LineType(Pattern pattern, BiConsumer<Builder, Matcher> consumer) {
            this.pattern = pattern;
            this.consumer = consumer;
        }

        public Pattern getPattern() {
            return pattern;
        }

        public BiConsumer<Builder, Matcher> getConsumer() {
            return consumer;
        }
    }

    /**
     * The outer class reads these private fields directly, and getDatabaseConfig also writes nodes
     * and databaseInstances without going through the setters.
     */
    private static class Builder {
        private String dbUniqueName;
        private String databaseName;
        private String oracleHome;
        private String oracleUser;
        private String spFile;
        private String passwordFile;
        private String[] databaseInstances;
        private String[] nodes;
        private String role;
    
        public Builder dbUniqueName(String dbUniqueName) {
            this.dbUniqueName = dbUniqueName;
            return this;
        }
        public Builder databaseName(String dbName) {
            this.databaseName = dbName;
            return this;

        }
        public Builder oracleHome(String oracleHome) {
            this.oracleHome = oracleHome;
            return this;
        }
        public Builder oracleUser(String oracleUser) {
            this.oracleUser = oracleUser;
            return this;
        }
        public Builder spFile(String spFile) {
            this.spFile = spFile;
            return this;
        }
        public Builder passwordFile(String passwordFile) {
            this.passwordFile = passwordFile;
            return this;
        }
        public Builder databaseInstances(String[] instances) {
            this.databaseInstances = instances;
            return this;
        }
        public Builder nodes(String[] nodes) {
            this.nodes = nodes;
            return this;
        }
        public Builder role(String role) {
            this.role = role;
            return this;
        }
        public FullDatabaseConfig build() {
            return new FullDatabaseConfig(this);
        }
    }
}
