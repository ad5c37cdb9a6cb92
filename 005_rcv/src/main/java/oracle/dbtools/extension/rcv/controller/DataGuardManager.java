/*
 * Keeps Data Guard physical standby and far sync members in step with the primary password file,
 * so the redo transport user can log in on each of them. synchronizeRedoTransportUser checks each
 * standby with a SYSOPER connection, and copies the password file to a standby only when that
 * check fails. It always copies the file to a far sync member. Each copy first resolves the
 * member's hosts and finds its Oracle home, password file and nodes, from a saved dg_config.json
 * or from srvctl over SSH. It then stages the primary file in a local temp file and pushes it to
 * each host. All steps share the dataGuardConfig field, and discovered metadata is written back as
 * sorted JSON. copyPrimaryPasswordFileToLocal runs the reverse path: it pulls the primary file
 * onto the local database after backing up the current file.
 */
package oracle.dbtools.extension.rcv.controller;

import jakarta.json.Json;
import jakarta.json.JsonArrayBuilder;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonWriter;
import jakarta.json.JsonWriterFactory;

import java.io.File;
import java.io.IOException;
import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.logging.Level;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.core.secrets.Secrets;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.exceptions.ErrorCode;
import oracle.dbtools.extension.rcv.exceptions.FleetAgentException;
import oracle.dbtools.extension.rcv.exceptions.SftpFileCopyException;
import oracle.dbtools.extension.rcv.models.RCVContext;
import oracle.dbtools.extension.rcv.models.database.DataGuardConfig;
import oracle.dbtools.extension.rcv.models.database.DataGuardConfig.DataGuardMember;
import oracle.dbtools.extension.rcv.models.database.DataGuardConfig.DataGuardRole;
import oracle.dbtools.extension.rcv.models.systemcommands.ASMCommand;
import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;
import oracle.dbtools.extension.rcv.utils.ConnectStringUtils;
import oracle.dbtools.extension.rcv.utils.JDBCUtils;
import oracle.dbtools.extension.rcv.utils.SshHelper;
import oracle.dbtools.extension.rcv.utils.TnsnamesHelper;
import oracle.dbtools.extension.rcv.utils.console.Processing;
import oracle.dbtools.extension.rcv.utils.console.Prompts;
import oracle.dbtools.extension.rcv.workflows.Result;
import oracle.dbtools.extension.rcv.workflows.WorkflowLogger;

/**
 * Synchronizes the primary password file with Data Guard standby and far sync members.
 */
public class DataGuardManager {
    /**
     * Number of SYSOPER connection tries made by one standby check before it reports the redo
     * transport user as missing.
     */
    private static final int REDO_TRANSPORT_CONNECTION_ATTEMPTS = 3;
    private static final long REDO_TRANSPORT_RETRY_DELAY_MILLIS = 3000L;
    /**
     * Stored in the protected database metadata directory of the primary's db unique name, and
     * read back before srvctl is queried.
     */
    private static final String DATA_GUARD_CONFIG_FILE_NAME = "dg_config.json";

    /**
     * Captures the value of every HOST clause in a connect descriptor. For example,
     * "(ADDRESS=(PROTOCOL=TCP)(HOST=stby1)(PORT=1521))" yields "stby1".
     */
    private static final Pattern HOST_PATTERN = Pattern.compile("\\(\\s*HOST\\s*=\\s*([^\\)]+)\\)", Pattern.CASE_INSENSITIVE);
    /**
     * Easy Connect host after "@" or "//", with an optional port and a required "/". For example,
     * "//stby1:1521/svc" and "u@stby1/svc" both yield "stby1".
     */
    private static final Pattern EASY_CONNECT_HOST_PATTERN = Pattern.compile("(?:@|//)([^:/]+)(?::\\d+)?/", Pattern.CASE_INSENSITIVE);
    /**
     * Bare "host:port/service" form anchored at the start, where the port is required. For
     * example, "stby1:1521/svc" yields "stby1".
     */
    private static final Pattern PLAIN_EASY_CONNECT_HOST_PATTERN = Pattern.compile("^([^:/]+):\\d+/", Pattern.CASE_INSENSITIVE);
    /**
     * Matches one line of srvctl config output. The lazy group plus the trailing \s* means group 1
     * never carries trailing blanks.
     */
    private static final Pattern PASSWORD_FILE_PATTERN = Pattern.compile("^\\s*Password file:\\s*(.+?)\\s*$", Pattern.CASE_INSENSITIVE);
    private static final Pattern ORACLE_HOME_PATTERN = Pattern.compile("^\\s*Oracle home:\\s*(.+?)\\s*$", Pattern.CASE_INSENSITIVE);
    private static final Pattern NODES_PATTERN = Pattern.compile("^\\s*Configured nodes:\\s*(.+?)\\s*$", Pattern.CASE_INSENSITIVE);

    /**
     * Shared by every step: it holds the primary's file, host and ASM flag, and the members that
     * discovery fills in place and that persistence writes out.
     */
    private DataGuardConfig dataGuardConfig;
    private final WorkflowLogger workflowLogger;
    /**
     * When true, synchronizeRedoTransportUser writes the discovered configuration on every exit,
     * including the early empty return and an exception.
     */
    private final boolean persistDiscoveredConfiguration;

    public DataGuardManager(DataGuardConfig dataGuardConfig) {
        this(dataGuardConfig, null, false);
    }

    public DataGuardManager(DataGuardConfig dataGuardConfig, boolean persistDiscoveredConfiguration) {
        this(dataGuardConfig, null, persistDiscoveredConfiguration);
    }

    DataGuardManager(DataGuardConfig dataGuardConfig, WorkflowLogger workflowLogger) {
        this(dataGuardConfig, workflowLogger, false);
    }

    /**
     * Every constructor ends here. A null logger is not an error, because getWorkflowLogger
     * resolves the command logger at each call.
     */
    DataGuardManager(DataGuardConfig dataGuardConfig,
                     WorkflowLogger workflowLogger,
                     boolean persistDiscoveredConfiguration) {
        this.dataGuardConfig = dataGuardConfig;
        this.workflowLogger = workflowLogger;
        this.persistDiscoveredConfiguration = persistDiscoveredConfiguration;
    }

    private WorkflowLogger getWorkflowLogger() {
        return workflowLogger == null ? RCVCommandBase.getLogger() : workflowLogger;
    }

    /**
     * Returns the members still not synchronized, and an empty list when members is null or empty.
     * The primary (by case-insensitive db unique name) and null entries are skipped. Members whose
     * role is neither physical standby nor far sync are skipped without being reported as
     * failures.
     */
    public List<DataGuardConfig.DataGuardMember> synchronizeRedoTransportUser(
        Map<String, DataGuardMember> members,
        String primaryDbUniqueName,
        String username,
        char[] password,
        String walletPath) {
        try {
        if (members == null || members.isEmpty()) {
            return Collections.emptyList();
        }
        List<DataGuardMember> failures = new ArrayList<>();
        for (DataGuardMember member : members.values()) {
            // When primaryDbUniqueName is null, isMember is false for every member, so no member
            // is skipped as the primary.
            if (member == null || isMember(member, primaryDbUniqueName)) {
                continue;
            }
            DataGuardRole role = member.getRole();
            boolean synchronizedMember;
            // Physical standby members are checked first and only receive the primary password file
            // when the check fails; far sync members always receive it.
            if (role != null && role.isPhysicalStandby()) {
                synchronizedMember = verifyRedoTransportUserOnStandby(member, username, password, walletPath);
                // A standby that passes the first check gets no copy, so its existing password
                // file is left as it is.
                if (!synchronizedMember) {
                    getWorkflowLogger().log(Level.INFO,
                        RcvMessages.format("REDO_TRANSPORT_COPY_ATTEMPT", member.getDbUniqueName()));
                    // May throw FleetAgentException when the member's remote configuration cannot
                    // be found. This ends the whole loop, although the finally block still saves
                    // the configuration.
                    synchronizedMember = copyPrimaryPasswordFileToStandby(member, primaryDbUniqueName);
                    getWorkflowLogger().log(Level.INFO,
                        RcvMessages.format(synchronizedMember
                            ? "REDO_TRANSPORT_STANDBY_COPY_SUCCESS"
                            : "REDO_TRANSPORT_STANDBY_COPY_FAILURE",
                            member.getDbUniqueName()));
                    if (!synchronizedMember) {
                        // Final connection check after the copy attempt failed.
                        synchronizedMember = verifyRedoTransportUserOnStandby(member, username, password, walletPath);
                    }
                }
            } else if (role != null && role.isFarSync()) {
                synchronizedMember = copyPrimaryPasswordFileToStandby(member, primaryDbUniqueName);
                getWorkflowLogger().log(Level.INFO,
                    RcvMessages.format(synchronizedMember
                        ? "REDO_TRANSPORT_MEMBER_COPY_SUCCESS"
                        : "REDO_TRANSPORT_MEMBER_COPY_FAILURE",
                        member.getDbUniqueName()));
            } else {
                continue;
            }
            // A far sync member fails only on its copy result, while a standby fails only if the
            // connection check, the copy and the recheck all fail.
            if (!synchronizedMember) {
                failures.add(member);
            }
        }
        return failures;
        } finally {
            // Runs from finally, so metadata discovered before an exception is still saved. A
            // write failure here throws FleetAgentException, which replaces the returned list or
            // any pending exception.
            if (persistDiscoveredConfiguration) {
                saveDiscoveredDataGuardConfiguration();
            }
        }
    }

    /**
     * Case-insensitive match on db unique name. The result is false whenever either name is null.
     */
    private boolean isMember(DataGuardMember member, String dbUniqueName) {
        return member.getDbUniqueName() != null && dbUniqueName != null
            && member.getDbUniqueName().equalsIgnoreCase(dbUniqueName);
    }

    /**
     * Returns true on the first attempt that yields a non-null connection. A missing destination,
     * username or password returns false at once, with no attempts. Exceptions from an attempt are
     * logged at WARNING and do not stop the loop.
     */
    boolean verifyRedoTransportUserOnStandby(
        DataGuardMember member,
        String username,
        char[] password,
        String walletPath) {
        getWorkflowLogger().log(Level.INFO,
            RcvMessages.format("REDO_TRANSPORT_CHECK_STANDBY", member.getDbUniqueName()));
        if (member.getDestination() == null || username == null || password == null) {
            getWorkflowLogger().log(Level.INFO,
                RcvMessages.format("REDO_TRANSPORT_USER_NOT_FOUND_STANDBY", member.getDbUniqueName()));
            return false;
        }
        for (int attempt = 1; attempt <= REDO_TRANSPORT_CONNECTION_ATTEMPTS; attempt++) {
            // A new TextSecret is built from the char array on each attempt. The
            // try-with-resources closes it together with the connection, so nothing stays open
            // after a successful check.
            try (TextSecret vpcPassword = Secrets.instance().of(password, false);
                    Connection standbyConnection = JDBCUtils.getConnection(
                        username,
                        vpcPassword,
                        member.getDestination(),
                        "SYSOPER",
                        walletPath,
                        member.getDbUniqueName())) {
                // A SYSOPER login succeeding is taken as proof that the standby knows the user. A
                // null connection counts as a failed attempt and falls through to the pause.
                if (standbyConnection != null) {
                    Prompts.lineSpacer();
                    getWorkflowLogger().log(Level.INFO,
                        RcvMessages.format("REDO_TRANSPORT_USER_FOUND_STANDBY", member.getDbUniqueName()));
                    return true;
                }
            } catch (Exception e) {
                RCVCommandBase.getLogger().log(Level.WARNING,
                    RcvMessages.format("REDO_TRANSPORT_USER_CONNECTION_ATTEMPT_FAILED",
                        attempt,
                        member.getDbUniqueName(),
                        e.getMessage()));
            }
            // The pause also follows the last attempt, so a full failure costs three connection
            // tries and three spinner waits.
            Processing.processingSpinner(3);
        }
        Prompts.lineSpacer();
        getWorkflowLogger().log(Level.INFO,
            RcvMessages.format("REDO_TRANSPORT_USER_NOT_FOUND_STANDBY", member.getDbUniqueName()));
        return false;
    }

    /**
     * The source path must be absolute, otherwise IllegalArgumentException is thrown before
     * validation. The file is validated by DataGuardConfig before it is copied, and any copy
     * failure surfaces as a FleetAgentException naming the target path.
     */
    public static void saveProvidedDataGuardConfiguration(String sourceConfigPath, String dbUniqueName) {
        Path source = Paths.get(sourceConfigPath);
        if (!source.isAbsolute()) {
            throw new IllegalArgumentException(RcvMessages.getString("REDO_TRANSPORT_CONFIG_PATH_ERROR"));
        }
        DataGuardConfig.validateMemberConfiguration(sourceConfigPath);
        Path target = getDataGuardConfigurationPath(dbUniqueName);
        try {
            copyDataGuardConfiguration(source, target);
        } catch (Exception e) {
            throw fileWriteError(target, e);
        }
    }

    /**
     * Copies the provided Data Guard configuration file into the protected database metadata directory,
     * unless source and target are the same file.
     */
    static void copyDataGuardConfiguration(Path source, Path target) throws IOException {
        Files.createDirectories(target.getParent());
        // Both paths are made absolute and normalized, so "dir/./dg_config.json" and
        // "dir/dg_config.json" count as the same file. Symbolic links are not resolved by this
        // comparison.
        if (!source.toAbsolutePath().normalize().equals(target.toAbsolutePath().normalize())) {
            Files.copy(source, target, StandardCopyOption.REPLACE_EXISTING);
        }
    }

    /**
     * Does nothing without a config or db unique name. Otherwise it overwrites dg_config.json from
     * the in-memory members, which writeDataGuardConfiguration filters.
     */
    private void saveDiscoveredDataGuardConfiguration() {
        if (dataGuardConfig == null || dataGuardConfig.getDbUniqueName() == null) {
            return;
        }
        Path target = getDataGuardConfigurationPath(dataGuardConfig.getDbUniqueName());
        try {
            Files.createDirectories(target.getParent());
            writeDataGuardConfiguration(target, dataGuardConfig.getMembers().values());
        } catch (Exception e) {
            throw fileWriteError(target, e);
        }
    }

    /**
     * Rewrites the whole file, because Files.newOutputStream with no options creates or truncates
     * it. Members that are not eligible are dropped rather than kept from the old contents.
     */
    static void writeDataGuardConfiguration(Path target, Iterable<DataGuardMember> configuredMembers) throws IOException {
        JsonArrayBuilder members = Json.createArrayBuilder();
        List<DataGuardMember> sortedMembers = new ArrayList<>();
        for (DataGuardMember member : configuredMembers) {
            // Only standby and far sync members with a complete remote configuration are written.
            if (member != null && member.getDbUniqueName() != null && member.getRole() != null
                    && (member.getRole().isPhysicalStandby() || member.getRole().isFarSync())
                    && member.hasRemoteConfiguration()) {
                sortedMembers.add(member);
            }
        }
        // Keep output deterministic so reruns do not churn when discovery order changes.
        sortedMembers.sort(Comparator.comparing(DataGuardMember::getDbUniqueName, String.CASE_INSENSITIVE_ORDER));
        sortedMembers.forEach(member -> members.add(toJsonObject(member)));
        // This generator property turns on indented output, with one field per line.
        Map<String, Object> writerConfig = Collections.singletonMap("jakarta.json.stream.JsonGenerator.prettyPrinting", true);
        JsonWriterFactory writerFactory = Json.createWriterFactory(writerConfig);
        // Closing the writer also closes the output stream opened on target.
        try (JsonWriter writer = writerFactory.createWriter(Files.newOutputStream(target))) {
            writer.writeArray(members.build());
        }
    }

    /**
     * One array element with the four keys that DataGuardConfig.applyMemberConfiguration reads
     * back in populateRemoteDatabaseInfoFromConfiguration. The hostnames are written in list
     * order.
     */
    private static JsonObjectBuilder toJsonObject(DataGuardMember member) {
        JsonArrayBuilder hostnames = Json.createArrayBuilder();
        member.getHostnames().forEach(hostnames::add);
        return Json.createObjectBuilder()
                .add("dbUniqueName", member.getDbUniqueName())
                .add("oracleHome", member.getOracleHome())
                .add("passwordFile", member.getPasswordFile())
                .add("hostnames", hostnames);
    }

    /**
     * The configuration is resolved as the metadata directory for that db unique name plus
     * dg_config.json, so each protected database has its own file.
     */
    private static Path getDataGuardConfigurationPath(String dbUniqueName) {
        return Paths.get(RCVCommandBase.getProtectedDatabaseMetadataDirectory(dbUniqueName),
                DATA_GUARD_CONFIG_FILE_NAME);
    }

    private static FleetAgentException fileWriteError(Path target, Exception cause) {
        // Wraps non-IO causes so that Result.fileWriteException always receives an IOException,
        // with the original cause kept.
        IOException exception = cause instanceof IOException ? (IOException) cause : new IOException(cause);
        return Result.fileWriteException(target.toString(), exception);
    }

    /**
     * Returns true when the staged file reached at least one host. FleetAgentException (missing
     * remote configuration) propagates to the caller. Any other failure is logged at WARNING and
     * gives false. Hosts copied before a failing host keep the new file.
     */
    private boolean copyPrimaryPasswordFileToStandby(DataGuardMember member, String primaryDbUniqueName) {
        Path stagedPasswordFile = null;
        try {
            // Hosts are looked up in order: first from the destination text, then from the
            // member's hostnames, and last from the destination resolved as a connect string or
            // tnsnames alias.
            List<String> destinationHosts = extractHosts(member.getDestination());
            if (destinationHosts.isEmpty()) {
                destinationHosts = member.getHostnames();
            }
            if (destinationHosts.isEmpty()
                    && member.getDestination() != null
                    && !member.getDestination().isBlank()) {
                // For example, an alias such as "STBY" is not a valid connect string, so it is
                // looked up in tnsnames for the primary and that entry's HOST values are used.
                destinationHosts = extractHosts(resolveDestination(member.getDestination(), primaryDbUniqueName));
            }
            if (destinationHosts.isEmpty()) {
                // Without hosts and without metadata there is nothing to go on, so the user gets
                // the configuration error. A member that already has metadata just returns false.
                if (!member.hasRemoteConfiguration()) {
                    throw remoteDatabaseConfigurationError(member,
                        RcvMessages.getString("REDO_TRANSPORT_DESTINATION_HOST_ERROR"));
                }
                return false;
            }
            if (!member.hasRemoteConfiguration()) {
                // Discover the remote configuration through the first destination host.
                SshHelper discoveryConnection = getSshConnection(destinationHosts.get(0));
                // Fills the member in place from dg_config.json or srvctl, and throws
                // FleetAgentException if neither gives a complete entry.
                getRemoteDatabaseInfo(discoveryConnection, member);
            }
            if (!member.hasRemoteConfiguration()) {
                return false;
            }
            // Staging comes after discovery, so no temp file or primary SSH work happens for a
            // member whose metadata cannot be found.
            stagedPasswordFile = stagePrimaryPasswordFile();
            if (stagedPasswordFile == null) {
                return false;
            }
            // Prefer the member's configured hostnames, falling back to the destination hosts.
            Set<String> targetHosts = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
            // The case-insensitive TreeSet collapses "STBY1" and "stby1" into one host and copies
            // in sorted order.
            targetHosts.addAll(member.getHostnames());
            if (targetHosts.isEmpty()) {
                targetHosts.addAll(destinationHosts);
            }
            // Blank entries are removed after the fallback check. A hostname list made only of
            // blanks therefore does not fall back to the destination hosts, and the method returns
            // false.
            targetHosts.removeIf(host -> host == null || host.isBlank());
            for (String host : targetHosts) {
                // Copies one host at a time. The first IllegalStateException stops the loop and
                // lands in the generic catch, which returns false.
                copyPasswordFileToRemoteHost(getSshConnection(host), stagedPasswordFile, member);
            }
            return !targetHosts.isEmpty();
        } catch (FleetAgentException e) {
            throw e;
        } catch (Exception e) {
            RCVCommandBase.getLogger().log(Level.WARNING,
                RcvMessages.format("REDO_TRANSPORT_PASSWORD_FILE_COPY_FAILED",
                    member.getDbUniqueName(),
                    e.getMessage()));
            return false;
        } finally {
            // The local staged copy is always deleted.
            deleteTempFile(stagedPasswordFile);
        }
    }

    /**
     * Deletes a local temporary file, if any. A cleanup failure is only logged at FINE level, so
     * it does not hide the calling method's result.
     */
    private static void deleteTempFile(Path file) {
        if (file != null) {
            try {
                Files.deleteIfExists(file);
            } catch (IOException e) {
                RCVCommandBase.getLogger().getLogger().log(Level.FINE,
                    RcvMessages.getString("REDO_TRANSPORT_TEMP_FILE_CLEANUP_FAILED"),
                    e);
            }
        }
    }

    /**
     * A destination that ConnectStringUtils accepts is returned unchanged. Anything else is
     * treated as a tnsnames alias looked up for the primary db unique name.
     */
    private String resolveDestination(String destination, String primaryDbUniqueName) {
        if (ConnectStringUtils.validate(destination)) {
            return destination;
        }
        return TnsnamesHelper.getTnsNamesEntry(primaryDbUniqueName, destination);
    }

    /**
     * Never returns null. Every HOST clause is kept in order, and duplicates are not removed. The
     * two Easy Connect patterns run only when no HOST clause matched, and each yields at most one
     * host.
     */
    static List<String> extractHosts(String destination) {
        if (destination == null || destination.isBlank()) {
            return Collections.emptyList();
        }
        List<String> hosts = new ArrayList<>();
        Matcher descriptorMatcher = HOST_PATTERN.matcher(destination);
        while (descriptorMatcher.find()) {
            String host = descriptorMatcher.group(1).trim();
            if (!host.isEmpty()) {
                hosts.add(host);
            }
        }
        if (hosts.isEmpty()) {
            Matcher easyConnectMatcher = EASY_CONNECT_HOST_PATTERN.matcher(destination);
            // find takes the first match. For example, "//stby1:1521/svc" matches at "//" and
            // yields "stby1", while "stby1:1521/svc" has no prefix and falls to the plain pattern.
            if (easyConnectMatcher.find()) {
                hosts.add(easyConnectMatcher.group(1).trim());
            } else {
                Matcher plainEasyConnectMatcher = PLAIN_EASY_CONNECT_HOST_PATTERN.matcher(destination);
                if (plainEasyConnectMatcher.find()) {
                    hosts.add(plainEasyConnectMatcher.group(1).trim());
                }
            }
        }
        return hosts;
    }

    private SshHelper getSshConnection(String host) {
        // Passes null as the user, unlike the primary connection in stagePrimaryPasswordFile,
        // which passes an explicit user name.
        return RCVContext.getSshConnection(host, null);
    }

    /**
     * Stages the primary password file in a local temporary file. A non-ASM file that is readable locally is
     * copied directly; otherwise it is copied with ASMCMD pwcopy when the primary is the local host, or through a
     * temporary copy on the primary host over SSH. Returns null when no primary password file is known.
     */
    private Path stagePrimaryPasswordFile() throws IOException, InterruptedException {
        String primaryPasswordFile = dataGuardConfig.getPrimaryPasswordFile();
        if (primaryPasswordFile == null || primaryPasswordFile.isBlank()) {
            return null;
        }
        // The temp file exists before any branch runs, and every successful branch fills this same
        // path.
        Path stagedPasswordFile = Files.createTempFile("rcv-primary-password-", ".tmp");
        Path localSource = Paths.get(primaryPasswordFile);
        // The direct copy is used only for a non-ASM file that is a regular file on this machine.
        // An ASM path is always staged through ASMCMD or SSH.
        if (!dataGuardConfig.isAsm() && Files.isRegularFile(localSource)) {
            Files.copy(localSource, stagedPasswordFile, StandardCopyOption.REPLACE_EXISTING);
            return stagedPasswordFile;
        }
        String primaryHost = dataGuardConfig.getPrimaryHostname();
        // A local primary whose non-ASM file was not found at the earlier check cannot be staged
        // any other way, so this is treated as an error.
        if (isLocalHost(primaryHost)) {
            if (!dataGuardConfig.isAsm()) {
                throw new IOException(RcvMessages.getString("REDO_TRANSPORT_PRIMARY_PASSWORD_FILE_LOCAL_ERROR"));
            }
            SystemCommand.ExecutionResult result = new ASMCommand(
                dataGuardConfig.getOracleHome(), RCVCommandBase.getLogger().getLogger())
                .pwcopy(primaryPasswordFile, stagedPasswordFile.toString());
            if (result.getReturnCode() == 0) {
                return stagedPasswordFile;
            }
            throw new IOException(RcvMessages.getString("REDO_TRANSPORT_PRIMARY_ASM_PASSWORD_FILE_STAGE_ERROR"));
        }
        // The user falls back to the JVM's user.name system property when the primary username is
        // null or blank.
        SshHelper primaryConnection = RCVContext.getSshConnection(
            primaryHost,
            dataGuardConfig.getPrimaryUsername() == null || dataGuardConfig.getPrimaryUsername().isBlank()
                ? System.getProperty("user.name") : dataGuardConfig.getPrimaryUsername(),
            RCVCommandBase.getLogger().getLogger());
        String remoteTempFile = buildPrimaryTempBackupName(primaryPasswordFile);
        try {
            String command;
            if (dataGuardConfig.isAsm()) {
                // The ASMCommand here only builds the pwcopy argument list, which buildCommand
                // quotes for the remote shell, so no logger is given.
                command = buildCommand(new ASMCommand(
                    dataGuardConfig.getOracleHome(), null).getPwcopyCommand(primaryPasswordFile, remoteTempFile));
            } else {
                command = "cp " + shellQuote(primaryPasswordFile) + " " + shellQuote(remoteTempFile);
            }
            SystemCommand.ExecutionResult result = primaryConnection.executeCommand(command);
            if (result.getReturnCode() != 0) {
                throw new IOException(RcvMessages.getString("REDO_TRANSPORT_PRIMARY_PASSWORD_FILE_STAGE_ERROR"));
            }
            primaryConnection.copyFrom(remoteTempFile, stagedPasswordFile.toString());
            return stagedPasswordFile;
        } finally {
            // Runs whether or not the command or download succeeded, and rm -f does not fail when
            // the temp file was never created.
            primaryConnection.executeCommand("rm -f " + shellQuote(remoteTempFile));
        }
    }

    /**
     * Compares host, ignoring case, against both forms that RCVContext.getLocalHost returns. A
     * null host is never local.
     */
    private boolean isLocalHost(String host) {
        if (host == null) {
            return false;
        }
        return host.equalsIgnoreCase(RCVContext.getLocalHost())
            || host.equalsIgnoreCase(RCVContext.getLocalHost(true));
    }

    /**
     * The saved configuration belongs to the primary's metadata directory. When the primary name
     * is unknown, the path is null, so only srvctl is used and nothing is persisted.
     */
    private void getRemoteDatabaseInfo(SshHelper sshConnection, DataGuardMember member) {
        Path configPath = null;
        if (dataGuardConfig != null && dataGuardConfig.getDbUniqueName() != null) {
            configPath = getDataGuardConfigurationPath(dataGuardConfig.getDbUniqueName());
        }
        getRemoteDatabaseInfo(sshConnection::executeCommand, member, configPath);
    }

    /**
     * Takes a RemoteCommandExecutor instead of an SshHelper, so the discovery logic works with any
     * command runner. The member is changed in place, and every failure surfaces as
     * FleetAgentException.
     */
    void getRemoteDatabaseInfo(
            RemoteCommandExecutor remoteCommandExecutor,
            DataGuardMember member,
            Path configPath) {
        // A saved configuration file takes precedence. srvctl is queried only when no file exists
        // or the file has no complete entry for the member.
        try {
            if (configPath != null && Files.exists(configPath)) {
                populateRemoteDatabaseInfoFromConfiguration(configPath, member);
                if (member.hasRemoteConfiguration()) {
                    return;
                }
            }
        } catch (FleetAgentException e) {
            throw e;
        } catch (Exception e) {
            // Read or parse failures of dg_config.json become the configuration error with the
            // cause's message as detail.
            throw remoteDatabaseConfigurationError(member, e.getMessage());
        }
        getRemoteDatabaseInfoFromSrvctl(remoteCommandExecutor, member, configPath);
    }

    private void populateRemoteDatabaseInfoFromConfiguration(Path configPath, DataGuardMember member) {
        // Apply the configuration file to a copy so the member is only updated when the entry is complete.
        DataGuardMember configuredMember = new DataGuardMember(
            member.getDbUniqueName(),
            member.getRole(),
            member.getParentDbUniqueName(),
            member.getDestination(),
            member.getStatus());
        Map<String, DataGuardMember> members = new HashMap<>();
        // Keyed by the lowercased name using Locale.ROOT, so the key does not depend on the JVM
        // default locale.
        members.put(member.getDbUniqueName().toLowerCase(Locale.ROOT), configuredMember);
        DataGuardConfig.applyMemberConfiguration(members, configPath.toString());
        if (!configuredMember.hasRemoteConfiguration()) {
            return;
        }
        // Only the three remote-access fields are copied back, so role, destination and status
        // stay as discovered.
        member.setOracleHome(configuredMember.getOracleHome());
        member.setPasswordFile(configuredMember.getPasswordFile());
        member.setHostnames(configuredMember.getHostnames());
    }

    /**
     * Runs in order: find srvctl, run "config database", retry with "config db", parse, check that
     * the entry is complete, then save. Every failure, including unexpected exceptions, becomes
     * the configuration error for this member.
     */
    private void getRemoteDatabaseInfoFromSrvctl(
            RemoteCommandExecutor remoteCommandExecutor,
            DataGuardMember member,
            Path configPath) {
        try {
            String srvctl = findSrvctl(remoteCommandExecutor, member);
            if (srvctl == null) {
                throw remoteDatabaseConfigurationError(member,
                    RcvMessages.getString("REDO_TRANSPORT_SRVCTL_NOT_FOUND"));
            }
            // Single-quoted for the remote shell. For example, a name containing o'x becomes
            // 'o'\''x'.
            String databaseName = shellQuote(member.getDbUniqueName());
            SystemCommand.ExecutionResult result = remoteCommandExecutor.executeCommand(
                srvctl + " config database -db " + databaseName);
            // The alternate "db" keyword is tried only when the first command returns non-zero,
            // and the second result decides success.
            if (result.getReturnCode() != 0) {
                result = remoteCommandExecutor.executeCommand(srvctl + " config db -db " + databaseName);
            }
            if (result.getReturnCode() != 0) {
                throw remoteDatabaseConfigurationError(member,
                    RcvMessages.getString("REDO_TRANSPORT_SRVCTL_CONFIG_ERROR"));
            }
            populateRemoteDatabaseInfo(member, result.getOutput());
            // Parsing leaves missing fields untouched, so an incomplete srvctl output is reported
            // here rather than written to the file.
            if (!member.hasRemoteConfiguration()) {
                throw remoteDatabaseConfigurationError(member,
                    RcvMessages.getString("REDO_TRANSPORT_SRVCTL_REQUIRED_FIELDS_ERROR"));
            }
            if (configPath != null) {
                persistRemoteDatabaseInfo(configPath, member);
            }
        } catch (FleetAgentException e) {
            throw e;
        } catch (Exception e) {
            throw remoteDatabaseConfigurationError(member, e.getMessage());
        }
    }

    /**
     * Prefers srvctl on the remote PATH when "command -v" prints something. Otherwise it tests the
     * member's Oracle home bin/srvctl for execute permission and returns that path already quoted.
     * It returns null when neither check passes.
     */
    private String findSrvctl(RemoteCommandExecutor remoteCommandExecutor, DataGuardMember member) {
        SystemCommand.ExecutionResult result = remoteCommandExecutor.executeCommand("command -v srvctl");
        if (result.getReturnCode() == 0 && result.getOutput() != null && !result.getOutput().isBlank()) {
            return "srvctl";
        }
        if (member.getOracleHome() != null && !member.getOracleHome().isBlank()) {
            // The path is joined with the local JVM's File.separator, although it is run on the
            // remote host.
            String configuredSrvctl = String.join(File.separator, member.getOracleHome(), "bin", "srvctl");
            result = remoteCommandExecutor.executeCommand("test -x " + shellQuote(configuredSrvctl));
            if (result.getReturnCode() == 0) {
                return shellQuote(configuredSrvctl);
            }
        }
        return null;
    }

    /**
     * Rebuilds the file from the current in-memory members, with this member replacing any entry
     * of the same name (ignoring case). The written file therefore shows the members known now,
     * filtered by writeDataGuardConfiguration.
     */
    private void persistRemoteDatabaseInfo(Path configPath, DataGuardMember member) throws IOException {
        List<DataGuardMember> configuredMembers = new ArrayList<>();
        if (dataGuardConfig != null) {
            configuredMembers.addAll(dataGuardConfig.getMembers().values());
            configuredMembers.removeIf(configuredMember -> configuredMember != null
                && configuredMember.getDbUniqueName() != null
                && configuredMember.getDbUniqueName().equalsIgnoreCase(member.getDbUniqueName()));
        }
        configuredMembers.add(member);
        Path parent = configPath.getParent();
        if (parent != null) {
            Files.createDirectories(parent);
        }
        writeDataGuardConfiguration(configPath, configuredMembers);
    }

    /**
     * Each line is tested against the three patterns, and a later matching line overwrites an
     * earlier one. Fields with no matching line keep their old values, and null output changes
     * nothing. For example, "Configured nodes: n1, n2" sets the hostnames to n1 and n2.
     */
    static void populateRemoteDatabaseInfo(DataGuardMember member, String output) {
        if (output == null) {
            return;
        }
        for (String line : output.split("\\R")) {
            Matcher passwordMatcher = PASSWORD_FILE_PATTERN.matcher(line);
            Matcher oracleHomeMatcher = ORACLE_HOME_PATTERN.matcher(line);
            Matcher nodesMatcher = NODES_PATTERN.matcher(line);
            if (passwordMatcher.matches()) {
                member.setPasswordFile(passwordMatcher.group(1).trim());
            } else if (oracleHomeMatcher.matches()) {
                member.setOracleHome(oracleHomeMatcher.group(1).trim());
            } else if (nodesMatcher.matches()) {
                member.setHostnames(splitValues(nodesMatcher.group(1)));
            }
        }
    }

    /**
     * Splits on commas, trims each item and drops blanks. For example, "n1, ,n2" becomes n1 and
     * n2, and null or blank input gives an empty list.
     */
    private static List<String> splitValues(String value) {
        if (value == null || value.isBlank()) {
            return Collections.emptyList();
        }
        List<String> values = new ArrayList<>();
        for (String item : value.split(",")) {
            if (!item.isBlank()) {
                values.add(item.trim());
            }
        }
        return values;
    }

    /**
     * The message lists every standby and far sync name, the detail (or a default text when it is
     * null) and an example configuration. It is wrapped with error code WF_REMOTE_COMMAND_ERROR.
     */
    private FleetAgentException remoteDatabaseConfigurationError(DataGuardMember member, String detail) {
        String requiredNames = requiredRemoteDatabaseNames();
        String message = RcvMessages.format("REDO_TRANSPORT_REMOTE_DATABASE_CONFIG_ERROR",
            member.getDbUniqueName(),
            requiredNames,
            detail == null ? RcvMessages.getString("REDO_TRANSPORT_UNKNOWN_REMOTE_CONFIG_ERROR") : detail,
            requiredRemoteDatabaseConfigurationExample());
        return new FleetAgentException(ErrorCode.WF_REMOTE_COMMAND_ERROR,
            RcvMessages.format("WF_REMOTE_COMMAND_ERROR", message));
    }

    private String requiredRemoteDatabaseNames() {
        // Uses the current members, or an empty map when there is no configuration, so the list is
        // then empty.
        return requiredRemoteDatabaseNames(dataGuardConfig == null ? Collections.emptyMap() : dataGuardConfig.getMembers());
    }

    /**
     * Lists the Data Guard database names that need remote Oracle access metadata. Only physical standby and
     * far sync members are listed.
     */
    static String requiredRemoteDatabaseNames(Map<String, DataGuardMember> members) {
        return String.join(", ", requiredRemoteDatabaseNameList(members));
    }

    /**
     * Builds an example remote-access discovery configuration for the same set of Data Guard member database
     * names reported to the user.
     */
    static String requiredRemoteDatabaseConfigurationExample(Map<String, DataGuardMember> members) {
        List<String> entries = new ArrayList<>();
        for (String name : requiredRemoteDatabaseNameList(members)) {
            entries.add(RcvMessages.format("REDO_TRANSPORT_CONFIG_EXAMPLE_ENTRY", name));
        }
        return String.join(RcvMessages.getString("REDO_TRANSPORT_CONFIG_EXAMPLE_SEPARATOR"), entries);
    }

    private String requiredRemoteDatabaseConfigurationExample() {
        return requiredRemoteDatabaseConfigurationExample(
            dataGuardConfig == null ? Collections.emptyMap() : dataGuardConfig.getMembers());
    }

    /**
     * Sorted case-insensitively, so names that differ only in case collapse to the first one seen.
     * For example, "stbyB" and "STBYa" give STBYa, stbyB, and a null map gives an empty list.
     */
    private static List<String> requiredRemoteDatabaseNameList(Map<String, DataGuardMember> members) {
        Set<String> names = new TreeSet<>(String.CASE_INSENSITIVE_ORDER);
        if (members != null) {
            for (DataGuardMember member : members.values()) {
                if (member != null
                        && member.getDbUniqueName() != null
                        && member.getRole() != null
                        && (member.getRole().isPhysicalStandby() || member.getRole().isFarSync())) {
                    names.add(member.getDbUniqueName());
                }
            }
        }
        return new ArrayList<>(names);
    }

    /**
     * A non-ASM file is copied straight to the member's password file path. An ASM file is
     * uploaded to a remote /tmp file and moved into ASM with asmcmd pwcopy from the member's
     * Oracle home. Failures throw IllegalStateException, which the caller turns into false.
     */
    private void copyPasswordFileToRemoteHost(SshHelper sshConnection, Path stagedPasswordFile, DataGuardMember member) {
        if (!member.isAsmPasswordFile()) {
            try {
                sshConnection.copy(stagedPasswordFile.toString(), member.getPasswordFile(), true);
            } catch (Exception e) {
                throw new IllegalStateException(RcvMessages.getString("REDO_TRANSPORT_PASSWORD_FILE_COPY_ERROR"), e);
            }
            return;
        }
        if (member.getOracleHome() == null || member.getOracleHome().isBlank()) {
            throw new IllegalStateException(RcvMessages.getString("REDO_TRANSPORT_REMOTE_ORACLE_HOME_ERROR"));
        }
        // The name is unique only by millisecond timestamp, and the file is removed in finally
        // whatever the outcome.
        String remoteTempFile = "/tmp/rcv-primary-password-" + System.currentTimeMillis() + ".tmp";
        try {
            sshConnection.copy(stagedPasswordFile.toString(), remoteTempFile, true);
            String asmcmd = String.join(File.separator, member.getOracleHome(), "bin", "asmcmd");
            SystemCommand.ExecutionResult result = sshConnection.executeCommand(
                shellQuote(asmcmd) + " pwcopy " + shellQuote(remoteTempFile) + " " + shellQuote(member.getPasswordFile()));
            if (result.getReturnCode() != 0) {
                throw new IllegalStateException(RcvMessages.getString("REDO_TRANSPORT_ASM_PASSWORD_FILE_COPY_ERROR"));
            }
        } catch (Exception e) {
            // Also catches the IllegalStateException thrown for a non-zero return code, so the
            // rethrown exception carries it as its cause.
            throw new IllegalStateException(RcvMessages.getString("REDO_TRANSPORT_ASM_PASSWORD_FILE_COPY_ERROR"), e);
        } finally {
            sshConnection.executeCommand("rm -f " + shellQuote(remoteTempFile));
        }
    }

    /**
     * Quotes each argument and joins them with spaces. For example, asmcmd, pwcopy, +DATA/pw
     * becomes 'asmcmd' 'pwcopy' '+DATA/pw'.
     */
    private static String buildCommand(List<String> arguments) {
        List<String> quotedArguments = new ArrayList<>();
        for (String argument : arguments) {
            quotedArguments.add(shellQuote(argument));
        }
        return String.join(" ", quotedArguments);
    }

    /**
     * POSIX single-quoting: each embedded quote closes the string, adds an escaped quote and
     * reopens it. For example, it's becomes 'it'\''s', and null becomes an empty quoted string.
     */
    private static String shellQuote(String value) {
        if (value == null) {
            return "''";
        }
        return "'" + value.replace("'", "'\\''") + "'";
    }

    /**
     * Runs in order: copy on the primary to a /tmp file, download to a local temp file, remove the
     * remote copy, back up the local file, then install by ASMCMD pwcopy or file move. A non-ASM
     * file is then pushed to the other nodes. Any exception is logged and gives false.
     */
    public boolean copyPrimaryPasswordFileToLocal() {
        String primaryPasswordFile = dataGuardConfig.getPrimaryPasswordFile();
        String localPasswordFile = dataGuardConfig.getPasswordFile();
        String primaryTempBackup = null;
        Path localTempBackup = null;
        ASMCommand asmCommand = new ASMCommand(dataGuardConfig.getOracleHome(),
                RCVCommandBase.getLogger().getLogger());
        try {
            SshHelper sshHelper = RCVContext.getSshConnection(
                dataGuardConfig.getPrimaryHostname(),
                dataGuardConfig.getPrimaryUsername(),
                null);
            primaryTempBackup = buildPrimaryTempBackupName(primaryPasswordFile);
            if (dataGuardConfig.isAsm()) {
                runRemoteCommand(sshHelper, buildCommand(asmCommand.getPwcopyCommand(primaryPasswordFile, primaryTempBackup)));
            } else {
                runRemoteCommand(sshHelper, "cp " + shellQuote(primaryPasswordFile) + " " + shellQuote(primaryTempBackup));
            }
            if (dataGuardConfig.isAsm()) {
                // For ASM, the download lands in /tmp, because pwcopy reads it from there into the
                // disk group.
                localTempBackup = Files.createTempFile(Paths.get("/tmp"),
                    Paths.get(localPasswordFile).getFileName().toString() + ".", ".bak");
            } else {
                File passwordFile = new File(localPasswordFile);
                // For non-ASM, the temp file goes in the target's own directory, so the later move
                // is a rename on one file system, where ATOMIC_MOVE can apply.
                localTempBackup = Files.createTempFile(passwordFile.getParentFile().toPath(),
                    Paths.get(localPasswordFile).getFileName().toString() + ".", ".bak");
            }
            sshHelper.copyFrom(primaryTempBackup, localTempBackup.toString());
            runRemoteCommand(sshHelper, "rm -f " + shellQuote(primaryTempBackup));
            // The backup is taken only after the download succeeded, so a failed transfer never
            // touches the existing file.
            backupLocalPasswordFile(dataGuardConfig);
            if (dataGuardConfig.isAsm()) {
                SystemCommand.ExecutionResult pwcopyResult =
                    asmCommand.pwcopy(localTempBackup.toString(), localPasswordFile);
                if (pwcopyResult.getReturnCode() != 0) {
                    throw new IOException(RcvMessages.getString("REDO_TRANSPORT_ASM_PASSWORD_FILE_COPY_ERROR"));
                }
            } else {
                try {
                    Files.move(localTempBackup, Paths.get(localPasswordFile),
                        StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
                } catch (AtomicMoveNotSupportedException e) {
                    Files.move(localTempBackup, Paths.get(localPasswordFile), StandardCopyOption.REPLACE_EXISTING);
                }
            }
            if (!dataGuardConfig.isAsm() && dataGuardConfig.getDatabaseConfig() != null) {
                copyPasswordFileToRemoteNode();
            }
            return true;
        } catch (Exception e) {
            RCVCommandBase.getLogger().log(Level.WARNING,
                RcvMessages.format("REDO_TRANSPORT_PRIMARY_PASSWORD_FILE_COPY_FAILED", e.getMessage()));
            return false;
        } finally {
            // After a successful move the temp file no longer exists, and deleteIfExists makes
            // this a no-op.
            deleteTempFile(localTempBackup);
        }
    }

    private void backupLocalPasswordFile(DataGuardConfig dataGuardConfig) throws IOException, InterruptedException {
        if (dataGuardConfig.isAsm()) {
            String backupAlias = dataGuardConfig.getPasswordFile() + ".bak." + System.currentTimeMillis();
            ASMCommand asmCommand = new ASMCommand(dataGuardConfig.getOracleHome(),
                RCVCommandBase.getLogger().getLogger());
            asmCommand.pwcopy(dataGuardConfig.getPasswordFile(), backupAlias);
        } else {
            File existingPasswordFile = new File(dataGuardConfig.getPasswordFile());
            if (existingPasswordFile.exists()) {
                Path backupPasswordFile = Files.createTempFile(existingPasswordFile.getParentFile().toPath(),
                    existingPasswordFile.getName() + ".", ".bak");
                Files.copy(existingPasswordFile.toPath(), backupPasswordFile, StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }

    /**
     * For example, a non-ASM file "orapwPRIM" gives "/tmp/orapwPRIM.<millis>.bak", and ASM always
     * gives "/tmp/orapw_backup.<millis>.bak".
     */
    private String buildPrimaryTempBackupName(String primaryPasswordFile) {
        String baseName = dataGuardConfig.isAsm()
            ? "orapw_backup"
            : Paths.get(primaryPasswordFile).getFileName().toString();
        return "/tmp/" + baseName + "." + System.currentTimeMillis() + ".bak";
    }

    private void runRemoteCommand(SshHelper sshHelper, String command)
            throws IOException, InterruptedException, SftpFileCopyException {
        // The execution result is discarded, so only exceptions from the SSH call reach
        // copyPrimaryPasswordFileToLocal.
        sshHelper.executeCommand(command);
    }

    /**
     * Pushes the local password file over every SSH connection in the database configuration, and
     * does nothing when there is none.
     */
    public void copyPasswordFileToRemoteNode() {
        if (dataGuardConfig.getDatabaseConfig() != null) {
            List<SshHelper> sshConnections = dataGuardConfig.getDatabaseConfig().getSshConnections();
            for (SshHelper sshConnection : sshConnections) {
                copyPasswordFileToRemoteNode(sshConnection);
            }
        }
    }

    public void copyPasswordFileToRemoteNode(SshHelper sshConnection) {
        List<String> filePaths = new ArrayList<>();
        filePaths.add(dataGuardConfig.getPasswordFile());
        for (String f : filePaths) {
            // Source and destination are the same path, so each node receives the file where the
            // local database keeps it.
            sshConnection.copy(f, f, true);
        }
    }

    @FunctionalInterface
    interface RemoteCommandExecutor {
        SystemCommand.ExecutionResult executeCommand(String command);
    }
}
