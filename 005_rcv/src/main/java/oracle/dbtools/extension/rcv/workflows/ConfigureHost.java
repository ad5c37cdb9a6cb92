/*
 * Keeps a hosts file in line with the host entries recorded in each protected database's
 * rcv.conf.txt, either once or through a background directory watcher. The Builder merges the
 * command flags and checks them. run() then takes one of four paths: stop the watcher and remove
 * the schedule, do a single refresh, exit because a watcher is already alive, or refresh and then
 * start a watcher. Each refresh loads every configuration and compares a fingerprint with a static
 * cache. It then computes and saves the new hosts content, retrying on FileChangedException. The
 * cached fingerprint and the single watcher held by WATCHER_MANAGER under WATCHER_LOCK are static,
 * so every instance in the JVM shares them.
 */
package oracle.dbtools.extension.rcv.workflows;

import java.io.File;
import java.io.IOException;
import java.nio.file.ClosedWatchServiceException;
import java.nio.file.DirectoryStream;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardWatchEventKinds;
import java.nio.file.WatchEvent;
import java.nio.file.WatchKey;
import java.nio.file.WatchService;
import java.nio.file.attribute.FileTime;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.exceptions.ErrorCode;
import oracle.dbtools.extension.rcv.exceptions.FileChangedException;
import oracle.dbtools.extension.rcv.exceptions.FleetAgentException;
import oracle.dbtools.extension.rcv.logging.LogManager;
import oracle.dbtools.extension.rcv.models.HostsFile;
import oracle.dbtools.extension.rcv.models.jobs.JobType;
import oracle.dbtools.extension.rcv.models.rcvconf.Action;
import oracle.dbtools.extension.rcv.models.rcvconf.RcvConf;
import oracle.dbtools.extension.rcv.utils.ConfigurationManager;
import oracle.dbtools.extension.rcv.utils.Utils;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public class ConfigureHost extends Workflow<HostsFile> {

    public static boolean REQUIRES_CONNECTION = false;

    /**
     * When true, run() refreshes once and then starts the watcher, and logging goes to the shared
     * updater log instead of a per-command log.
     */
    private boolean runInBackground;

    /**
     * When true, run() stops the watcher and removes the schedule instead of refreshing. It may
     * not be combined with runInBackground; build() checks this.
     */
    private boolean stopRequested;

    /**
     * Set only on the paths that end inside run(). It stays false once a watcher has been started,
     * so onFinish skips super.onFinish while the watcher keeps logging through the same logger.
     */
    private boolean closeLogFileOnFinish = false;

    /**
     * Null until build() fills in the default hosts file when no path was supplied.
     */
    private Path hostsFilePath;

    /**
     * Background and stop runs both write to this file in the logs directory, so start and stop of
     * the watcher appear in one log.
     */
    private static final String HOST_UPDATER_LOG = "rcv_hosts_updater.log";
    /**
     * Guards HostsFileWatcherManager.watcher; the watcher's own shutdown path also takes it
     * through clear().
     */
    private static final Object WATCHER_LOCK = new Object();
    /**
     * Shared by all instances, so start() declines to create a second watcher while one is
     * running.
     */
    private static final HostsFileWatcherManager WATCHER_MANAGER = new HostsFileWatcherManager();
    /**
     * Delay after the first rcv.conf.txt event before the refresh runs; further events inside this
     * window are served by that same refresh.
     */
    private static final long REFRESH_DEBOUNCE_MILLIS = 250L;

    // Number of times to retry the refresh process
    private static final int NUM_RETRIES = 2;
    /**
     * Fingerprint of the inputs to the last successful refresh. All four fields are null until
     * then, which makes hasInputsChanged report a change on the first call.
     */
    private static String cachedHostsMd5;
    private static FileTime cachedHostsMtime;
    private static String cachedRcvConfSignature;
    private static FileTime cachedRcvConfLatestMtime;

    /**
     * Only the Builder creates instances.
     */
    private ConfigureHost(Connection conn, ScriptRunnerContext context) {
        super(RCVCommand.SubCommand.CONFIGURE_HOST, conn, context);
    }

    public static class Builder extends Workflow.Builder<Builder> {

        /**
         * Each builder creates one workflow up front; the setters write straight into it, and
         * build() returns that same object.
         */
        private ConfigureHost configureHost;

        public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
            super(command, conn, context);
            this.configureHost = new ConfigureHost(conn, context);
        }

        public Builder(Connection conn, ScriptRunnerContext context) {
            super(conn, context);
            this.configureHost = new ConfigureHost(conn, context);
        }

        /**
         * The command-based constructor makes build() overwrite this flag and stop() from the
         * parsed flags, even back to false.
         */
        public Builder background() {
            this.configureHost.runInBackground = true;
            return this;
        }

        public Builder stop() {
            this.configureHost.stopRequested = true;
            return this;
        }
        /**
         * Supplying a path here skips the root-user check that build() applies when it uses the
         * default file.
         */
        public Builder hostsFile(Path hostsFile) {
            this.configureHost.hostsFilePath = hostsFile;
            return this;
        }

        @Override
        public ConfigureHost build() {
            // Null when the builder was created with the constructor that takes no ParsedCommand.
            ParsedCommand command = getParsedCommand();

            // Only the default hosts file requires root; an explicit path is accepted for any
            // user.
            if (this.configureHost.hostsFilePath == null) {
                this.configureHost.hostsFilePath = FileSystems.getDefault().getPath(HostsFile.getDefaultFile());
                if (!Utils.isRootUser()) {
                    throw new FleetAgentException(ErrorCode.MUST_RUN_AS_ROOT, RcvMessages.format("MUST_RUN_AS_ROOT"));
                }
            }
            // Parsed flags replace whatever background() or stop() set earlier.
            if (command != null) {
                this.configureHost.runInBackground = command.isFlagSet(RCVOptions.Options.BACKGROUND);
                this.configureHost.stopRequested = command.isFlagSet(RCVOptions.Options.STOP);
            }
            // Checked after merging, so the conflict is caught whether it came from flags or from
            // builder calls.
            if (this.configureHost.runInBackground && this.configureHost.stopRequested) {
                throw Result.invalidOptionException(RcvMessages.format("WF_INVALID_MUTUALLY_EXCLUSIVE2",
                        RCVOptions.Options.BACKGROUND.getName().toLowerCase(),
                        RCVOptions.Options.STOP.getName().toLowerCase()));
            }

            return this.configureHost;
        }

        @Override
        public Builder self() {
            return this;
        }
    }

    /**
     * Returns false when no watcher is registered, or when the registered one had already been
     * asked to stop.
     */
    static boolean stopWatcher() {
        return WATCHER_MANAGER.stop();
    }

    /**
     * Background and stop runs share HOST_UPDATER_LOG; a foreground run gets the per-command log
     * file.
     */
    private String getLogFile() {
        if (runInBackground || stopRequested) {
            return String.join(File.separator, LogManager.getLogsDirectory(), HOST_UPDATER_LOG);
        }
        return LogManager.getLogFile(getRcvCommand().toString());
    }

    @Override
    public WorkflowLogger getLogger() {
        // The logger is created only once; later calls reuse the active one.
        if (!loggerIsActive()) {
            super.setLogger(LogManager.getLogger(getLogFile()));
        }
        return super.getLogger();
    }

    @Override
    public HostsFile run() {
        final WorkflowLogger logger = getLogger();
        logger.info("Log file: " + logger.getLogFile());
        // The running state is read before stopping because stopWatcher() returns false both when
        // nothing runs and when the stop fails. The schedule is removed in every case.
        if (stopRequested) {
            boolean watcherWasRunning = WATCHER_MANAGER.isRunning();
            boolean watcherStopped = stopWatcher();
            if (watcherWasRunning) {
                if (watcherStopped) {
                    logger.log(Level.INFO, "Hosts file watcher stopped.");
                } else {
                    logger.log(Level.WARNING, "Failed to stop hosts file watcher.");
                }
            } else {
                logger.log(Level.FINE, "Hosts file watcher not running.");
            }
            removeConfigureHostSchedule(logger);
            closeLogFileOnFinish = true;
            logger.log(Level.INFO, "Removed configure host schedule.");
            return null;
        }
        // Foreground run: one refresh, after which the log is closed on finish.
        if (!runInBackground) {
            closeLogFileOnFinish = true;
            return refreshHostsFileWithRetry(logger, NUM_RETRIES, hostsFilePath);
        }

        // A repeated background invocation that finds the watcher alive returns without
        // refreshing.
        if (WATCHER_MANAGER.isRunning()) {
            closeLogFileOnFinish = true;
            logger.log(Level.INFO, "Heartbeat check: Hosts file watcher already running. Exiting...");
            return null;
        }

        // The initial refresh applies any changes made while nothing was watching. If it throws,
        // the exception propagates and the watcher is not started.
        final HostsFile hostsFile = refreshHostsFileWithRetry(logger, NUM_RETRIES, hostsFilePath);

        // When starting fails, the result of the refresh is still returned. closeLogFileOnFinish
        // stays false on both outcomes.
        try {
            WATCHER_MANAGER.start(logger, hostsFilePath);
        } catch (IOException ioException) {
            logger.log(Level.WARNING, "Failed to start hosts file watcher. Continuing with direct updates.");
            logger.getLogger().log(Level.FINE, "Hosts file watcher start failure", ioException);
        }

        return hostsFile;
    }

    /**
     * Removes only local CONFIGURE_HOST schedule entries, and reuses this workflow's logger so the
     * removal is logged to the same file.
     */
    private void removeConfigureHostSchedule(WorkflowLogger logger) {
        final RemoveSchedule removeSchedule = new RemoveSchedule.Builder(getConnection(), getContext(), List.of(JobType.CONFIGURE_HOST))
                .localOnly()
                .build();
        removeSchedule.setLogger(logger);
        removeSchedule.run();
    }

    @Override
    public void onFinish() {
        if (closeLogFileOnFinish) {
            super.onFinish();
        }
    }

    /**
     * Computes the updated HostsFile based on the current HostsFile and list of RcvConfs.
     * @param hostsFile Hosts file which contains the /etc/hosts file content
     * @param rcvConfs List of RcvConfs which identifies the current state and any incomplete actions
     * @return The updated HostsFile
     */
    public static HostsFile computeUpdatedHostsFile(HostsFile hostsFile, List<RcvConf> rcvConfs) {
        // Each step reassigns from the HostsFile it returns. When both sets are empty the input
        // object itself is returned, so refreshHostsFile's equals check sees no change.
        HostsFile updatedHostsFile = hostsFile;
        // All hosts/entries that need to be added to the /etc/hosts file
        Set<HostsFile.Entry> entriesToAdd = new HashSet<>();
        // All hosts/entries that need to be removed from the /etc/hosts file based on the address
        Set<String> entriesToRemove = new HashSet<>();

        // Loop through every rcvconf file to derive the entries to add and remove
        for(RcvConf rcvConf : rcvConfs) {
            // Use the current state hosts entries to derive the entries to add
            Optional<String[]> rcvConfHosts = rcvConf.getCurrentState().getHostFileEntries();
            // Every added entry gets this same comment, whether it comes from the current state or
            // from a pending ADD action.
            final String addedByCloudProtect = "entry added by cloud protect.";
            if (rcvConfHosts.isPresent()) {
                String[] expectedCurrentEntries = rcvConfHosts.get();
                for (String line : expectedCurrentEntries) {
                    // Lines that toEntry cannot parse give an empty Optional and are skipped
                    // without a message.
                    Optional<HostsFile.Entry> hostEntry = HostsFile.Entry.toEntry(line);
                    hostEntry.ifPresent(entry -> entriesToAdd.add(entry.withComment(addedByCloudProtect)));
                }
            }
            // The entries to remove are not in the current state, so we use the next action operationType and payload
            Optional<Action<String>> hostsAction = rcvConf.getActions().getHostEntriesAction();
            if (hostsAction.isPresent()) {
                Action<String> action = hostsAction.get();
                // Compared case-insensitively; an operation type other than ADD or REMOVE
                // contributes nothing.
                String opType = action.getOperationType();
                String[] payload = action.getPayload();
                if (opType.equalsIgnoreCase("ADD")) {
                    for (String line : payload) {
                        Optional<HostsFile.Entry> hostEntry = HostsFile.Entry.toEntry(line);
                        hostEntry.ifPresent(entry -> entriesToAdd.add(entry.withComment(addedByCloudProtect)));
                    }
                } else if (opType.equalsIgnoreCase("REMOVE")) {
                    // Only the address of each payload line is kept; the hostnames in the line
                    // play no part in removal.
                    for (String line : payload) {
                        Optional<HostsFile.Entry> hostEntry = HostsFile.Entry.toEntry(line);
                        // The member of this set must be the address from the hosts file
                        hostEntry.ifPresent(entry -> entriesToRemove.add(entry.getAddress()));
                    }
                }
            }
        }

        // Replacements run before removals, so an address that appears in both sets is handed to
        // removeEntriesWithAddresses after it was added.
        if (!entriesToAdd.isEmpty()) {
            // HashSet order is unspecified, so the list is sorted by first hostname to give a
            // stable order; entries whose first names are "dbb" and "dba" are passed as dba, then
            // dbb.
            List<HostsFile.Entry> entries = new ArrayList<>(entriesToAdd);
            // The hostsFile.replaceEntries method will add a new entry if the list contains entries that have a hostname/alias that doesn't exist already.
            // For entries with the same hostname/alias but different address they must be replaced
            entries.sort(Comparator.comparing(e -> e.getHostnames().get(0)));
            updatedHostsFile = updatedHostsFile.replaceEntries(new ArrayList<>(entries));
        }
        if (!entriesToRemove.isEmpty()) {
            updatedHostsFile = updatedHostsFile.removeEntriesWithAddresses(new ArrayList<>(entriesToRemove));
        }
        return updatedHostsFile;
    }

    private static HostsFile refreshHostsFile(List<RcvConf> rcvConfs, WorkflowLogger logger, Path hostsFilePath) {
        // Used only for messages. A null path means HostsFile's default file for loading, saving
        // and naming.
        final String targetFile = hostsFilePath != null
                ? hostsFilePath.toString()
                : HostsFile.getDefaultFile();
        final HostsFile currentHostsFile;
        try {
            currentHostsFile = hostsFilePath != null
                    ? HostsFile.load(hostsFilePath)
                    : HostsFile.loadDefault();
        } catch (IOException ioException) {
            // A read failure is turned into the exception from Result.fileReadError, naming the
            // target file.
            throw Result.fileReadError(targetFile, ioException);
        }

        HostsFile updatedHostsFile = computeUpdatedHostsFile(currentHostsFile, rcvConfs);

        // Writes only when the computed content differs, logging the current entries at FINE
        // first. The updated object is returned either way.
        if (!updatedHostsFile.equals(currentHostsFile)) {
            final List<HostsFile.Entry> currentHostEntries = currentHostsFile.getEntries();
            logger.log(Level.FINE, "Current hosts file entries:");
            for (HostsFile.Entry entry : currentHostEntries) {
                logger.log(Level.FINE, entry.getAddress() + " " + entry.getHostnames());
            }

            logger.log(Level.FINE, "updating " + targetFile);
            try {
                if (hostsFilePath != null) {
                    updatedHostsFile.save(hostsFilePath);
                } else {
                    updatedHostsFile.save();
                }
            } catch (IOException ioException) {
                // A write failure is converted the same way as a read failure, through
                // Result.fileWriteException.
                throw Result.fileWriteException(targetFile, ioException);
            }
            logger.log(Level.INFO, "updated " + targetFile);
        } else {
            logger.log(Level.INFO, "No updates needed.");
        }
        return updatedHostsFile;
    }

    private static HostsFile refreshHostsFileWithRetry(WorkflowLogger logger, int numRetries, Path hostsFilePath) {
        // Every configuration is reloaded on each call; a watcher refresh therefore reads all
        // databases, not only the one whose file changed.
        final List<RcvConf> rcvConfs = ConfigurationManager.getRcvConfigs(false, logger);
        // Returns null without touching the cache, so the first refresh after a configuration
        // appears still runs.
        if (rcvConfs.isEmpty()) {
            logger.info("No protected databases exists. Exiting...");
            return null;
        }

        // The fingerprint is taken before saving and cached only after success. After a write, the
        // hosts file's MD5 no longer matches the cache, so the next call refreshes again, finds no
        // updates and caches the written state.
        final RefreshInputs inputs = captureRefreshInputs(rcvConfs, hostsFilePath);
        if (!hasInputsChanged(inputs)) {
            logger.log(Level.INFO, "No configuration changes detected. Skipping hosts refresh.");
            return null;
        }

        // With NUM_RETRIES of 2 there are at most two attempts. Only FileChangedException is
        // retried; other exceptions propagate at once. When both attempts throw, the last
        // FileChangedException is rethrown.
        FileChangedException exception = null;
        while (numRetries > 0) {
            try {
                HostsFile result = refreshHostsFile(rcvConfs, logger, hostsFilePath);
                updateCachedInputs(inputs);
                return result;
            }
            catch (FileChangedException fce) {
                exception = fce;
                numRetries -= 1;
            }
        }
        throw exception;
    }

    /**
     * Lets an rcv.conf.txt that existed before its network directory was watched still trigger a
     * refresh. Returns true when one was queued.
     */
    static boolean enqueueInitialHostsRefresh(Path networkDirectory, Consumer<Path> refreshRequest, WorkflowLogger logger) {
        // Resolved with this exact name, while watch events match the name case-insensitively.
        final Path rcvConfPath = networkDirectory.resolve("rcv.conf.txt");
        if (Files.exists(rcvConfPath) && Files.isRegularFile(rcvConfPath)) {
            logger.log(Level.FINE, "rcv.conf.txt already present in " + networkDirectory + ". Scheduling hosts refresh.");
            refreshRequest.accept(rcvConfPath);
            return true;
        }
        return false;
    }

    /**
     * Each read failure leaves its field null instead of failing the refresh; hasInputsChanged
     * treats a null on either side as a change.
     */
    private static RefreshInputs captureRefreshInputs(List<RcvConf> rcvConfs, Path hostsFilePath) {
        String hostsMd5 = null;
        FileTime hostsMtime = null;
        Path effectiveHostsPath = hostsFilePath;
        final String hostsFileString = effectiveHostsPath != null
                ? effectiveHostsPath.toString()
                : HostsFile.getDefaultFile();

        try {
            // Any exception from getMD5Sum, not only IOException, leaves the MD5 null.
            hostsMd5 = Utils.getMD5Sum(hostsFileString);
        } catch (Exception ignored) {
        }

        try {
            hostsMtime = Files.getLastModifiedTime(Path.of(hostsFileString));
        } catch (IOException ignored) {
        }

        // Each token is "md5:lastModified", with an empty MD5 when none is known, e.g. ":1700".
        // Sorting keeps the signature the same whatever order the configurations arrive in:
        // "b1:200" and "a9:100" join to "a9:100|b1:200".
        List<String> tokens = new ArrayList<>();
        long latest = 0L;
        for (RcvConf rcvConf : rcvConfs) {
            String md5 = rcvConf.getMd5sum();
            long lastModified = rcvConf.getLastModified();
            tokens.add((md5 == null ? "" : md5) + ":" + lastModified);
            if (lastModified > latest) {
                latest = lastModified;
            }
        }
        Collections.sort(tokens);
        String signature = tokens.isEmpty() ? null : String.join("|", tokens);
        // Non-positive modification times are never taken as latest, so when all are zero or less
        // this stays null.
        FileTime rcvLatestMtime = latest > 0 ? FileTime.fromMillis(latest) : null;

        return new RefreshInputs(hostsMd5, hostsMtime, signature, rcvLatestMtime);
    }

    /**
     * Each of the four fields counts as changed when the values differ or when exactly one side is
     * null; both null counts as unchanged.
     */
    private static boolean hasInputsChanged(RefreshInputs inputs) {
        if (inputs.hostsMd5 != null && cachedHostsMd5 != null) {
            if (!inputs.hostsMd5.equals(cachedHostsMd5)) {
                return true;
            }
        } else if (inputs.hostsMd5 != null || cachedHostsMd5 != null) {
            return true;
        }

        if (inputs.hostsMtime != null && cachedHostsMtime != null) {
            if (!inputs.hostsMtime.equals(cachedHostsMtime)) {
                return true;
            }
        } else if (inputs.hostsMtime != null || cachedHostsMtime != null) {
            return true;
        }

        if (inputs.rcvSignature != null && cachedRcvConfSignature != null) {
            if (!inputs.rcvSignature.equals(cachedRcvConfSignature)) {
                return true;
            }
        } else if (inputs.rcvSignature != null || cachedRcvConfSignature != null) {
            return true;
        }

        if (inputs.rcvLatestMtime != null && cachedRcvConfLatestMtime != null) {
            if (!inputs.rcvLatestMtime.equals(cachedRcvConfLatestMtime)) {
                return true;
            }
        } else if (inputs.rcvLatestMtime != null || cachedRcvConfLatestMtime != null) {
            return true;
        }

        // Reached when nothing differed. It reports a change only while every cached field is
        // still null, e.g. an empty cache with all-null inputs gives true.
        return cachedHostsMd5 == null && cachedHostsMtime == null && cachedRcvConfSignature == null && cachedRcvConfLatestMtime == null;
    }

    /**
     * All four fields are replaced together, so the cache always describes one snapshot.
     */
    private static void updateCachedInputs(RefreshInputs inputs) {
        cachedHostsMd5 = inputs.hostsMd5;
        cachedHostsMtime = inputs.hostsMtime;
        cachedRcvConfSignature = inputs.rcvSignature;
        cachedRcvConfLatestMtime = inputs.rcvLatestMtime;
    }

    /**
     * Immutable snapshot of the refresh inputs, passed from capture to comparison and then into
     * the cache.
     */
    private static final class RefreshInputs {
        private final String hostsMd5;
        private final FileTime hostsMtime;
        private final String rcvSignature;
        private final FileTime rcvLatestMtime;

        private RefreshInputs(String hostsMd5, FileTime hostsMtime, String rcvSignature, FileTime rcvLatestMtime) {
            this.hostsMd5 = hostsMd5;
            this.hostsMtime = hostsMtime;
            this.rcvSignature = rcvSignature;
            this.rcvLatestMtime = rcvLatestMtime;
        }
    }

    /**
     * Holds at most one watcher; every read and write of the field happens under WATCHER_LOCK.
     */
    private static class HostsFileWatcherManager {
        private HostsFileWatcher watcher;

        boolean isRunning() {
            synchronized (WATCHER_LOCK) {
                return watcher != null && watcher.isRunning();
            }
        }

        /**
         * Construction and start happen under the lock, so two concurrent calls cannot both create
         * watchers. A registered watcher whose thread has died is replaced. Constructor failures
         * propagate and leave the field unchanged.
         */
        void start(WorkflowLogger logger, Path hostsFilePath) throws IOException {
            synchronized (WATCHER_LOCK) {
                if (watcher != null && watcher.isRunning()) {
                    logger.log(Level.FINE, "Hosts file watcher already active.");
                    return;
                }
                HostsFileWatcher newWatcher = new HostsFileWatcher(logger, hostsFilePath);
                newWatcher.start();
                watcher = newWatcher;
            }
        }

        /**
         * The field is cleared under the lock but stop() runs outside it. stop() waits up to five
         * seconds for the worker, and the worker's finally block needs WATCHER_LOCK in clear().
         */
        boolean stop() {
            HostsFileWatcher current;
            synchronized (WATCHER_LOCK) {
                current = watcher;
                watcher = null;
            }
            if (current != null) {
                return current.stop();
            }
            return false;
        }

        /**
         * Identity comparison keeps an exiting stale watcher from clearing a newer one that has
         * replaced it.
         */
        void clear(HostsFileWatcher candidate) {
            synchronized (WATCHER_LOCK) {
                if (watcher == candidate) {
                    watcher = null;
                }
            }
        }
    }

    static class HostsFileWatcher implements Runnable {
        private final WorkflowLogger logger;
        private final WatchService watchService;
        /**
         * Maps each registered key to its directory; events arriving on a key missing from here
         * are ignored.
         */
        private final Map<WatchKey, Path> watchDirectories = new ConcurrentHashMap<>();
        /**
         * Network directories already registered; add() doubles as the duplicate check.
         */
        private final Set<Path> networkDirectories = Collections.newSetFromMap(new ConcurrentHashMap<>());
        /**
         * Only its size and emptiness are used. The refresh itself rereads every configuration.
         */
        private final Set<Path> pendingNetworkEvents = Collections.newSetFromMap(new ConcurrentHashMap<>());
        /**
         * One daemon thread runs the debounced refreshes, so they never overlap and do not keep
         * the JVM alive.
         */
        private final ScheduledExecutorService debounceExecutor = Executors.newSingleThreadScheduledExecutor(runnable -> {
            Thread thread = new Thread(runnable, "configure-host-file-watcher-debounce");
            thread.setDaemon(true);
            return thread;
        });
        private final Object debounceLock = new Object();
        /**
         * Guarded by debounceLock; while true a refresh is already queued and new events only add
         * to pendingNetworkEvents.
         */
        private volatile boolean refreshScheduled;
        private final Thread worker;
        private final Thread shutdownHook;
        private volatile boolean running = true;
        /**
         * Absolute and normalized so it can be compared with paths resolved from watch events.
         */
        private final Path dbsDirectory;
        /**
         * False while the walk is waiting for the databases directory or one of its ancestors to
         * be created.
         */
        private volatile boolean dbsDirectoryReady;
        /**
         * The existing ancestor currently watched for creations; nextDbsDirectory is the child of
         * it that is expected to appear next.
         */
        private Path dbsWatchDirectory;
        private Path nextDbsDirectory;
        /**
         * stopRequested makes stop() act only once. shutdownExecuted makes shutdownResources run
         * once, whichever of stop(), run()'s finally block or the shutdown hook comes first.
         */
        private final AtomicBoolean stopRequested = new AtomicBoolean(false);
        private final AtomicBoolean shutdownExecuted = new AtomicBoolean(false);
        private final Path hostsFilePath;

        HostsFileWatcher(WorkflowLogger logger, Path hostsFilePath) throws IOException {
            this(logger, hostsFilePath, Paths.get(RCVCommandBase.getDatabasesDirectory()));
        }

        /**
         * Throws IOException when no ancestor exists or a non-directory blocks the path. The watch
         * service is closed when the first registration fails, and the shutdown hook is added only
         * after registration succeeds.
         */
        HostsFileWatcher(WorkflowLogger logger, Path hostsFilePath, Path dbsDirectory) throws IOException {
            this.logger = logger;
            this.hostsFilePath = hostsFilePath;
            this.dbsDirectory = dbsDirectory.toAbsolutePath().normalize();
            Path existingDirectory = findNearestExistingDirectory(this.dbsDirectory);
            this.watchService = FileSystems.getDefault().newWatchService();
            try {
                watchForDbsDirectory(existingDirectory);
            } catch (IOException ioException) {
                watchService.close();
                throw ioException;
            }
            this.worker = new Thread(this, "configure-host-file-watcher");
            this.worker.setDaemon(true);
            // On JVM exit this releases resources and drops this watcher from the manager.
            this.shutdownHook = new Thread(() -> {
                shutdownResources();
                WATCHER_MANAGER.clear(this);
            }, "configure-host-file-watcher-shutdown");
            Runtime.getRuntime().addShutdownHook(shutdownHook);
        }

        void start() {
            worker.start();
            logger.log(Level.INFO, "Started file watcher. Hosts updates will run in the background.");
        }

        boolean isRunning() {
            // False before start(), since the worker thread is not yet alive.
            return running && worker.isAlive();
        }

        /**
         * Becomes true once the walk has reached the databases directory and registered it.
         */
        boolean isWatchingDbsDirectory() {
            return dbsDirectoryReady;
        }

        /**
         * Later calls return false. Closing the watch service makes a blocked take() throw
         * ClosedWatchServiceException. If the join is interrupted, the interrupt status is
         * restored and true is still returned.
         */
        boolean stop() {
            if (!stopRequested.compareAndSet(false, true)) {
                return false;
            }
            running = false;
            shutdownResources();
            worker.interrupt();
            try {
                worker.join(TimeUnit.SECONDS.toMillis(5));
            } catch (InterruptedException interruptedException) {
                Thread.currentThread().interrupt();
            }
            WATCHER_MANAGER.clear(this);
            return true;
        }

        @Override
        public void run() {
            try {
                while (running) {
                    WatchKey key;
                    try {
                        // Blocks until a key is signalled; interruption or closing the service
                        // ends the loop.
                        key = watchService.take();
                    } catch (InterruptedException interruptedException) {
                        Thread.currentThread().interrupt();
                        return;
                    } catch (ClosedWatchServiceException closedWatchServiceException) {
                        return;
                    }

                    Path dir = watchDirectories.get(key);
                    // Keys missing from the map, e.g. ones already unregistered, are reset and
                    // skipped.
                    if (dir == null) {
                        key.reset();
                        continue;
                    }

                    for (WatchEvent<?> event : key.pollEvents()) {
                        WatchEvent.Kind<?> kind = event.kind();
                        // Events dropped under OVERFLOW are skipped without a rescan, so a lost
                        // rcv.conf.txt change waits for the next event.
                        if (kind == StandardWatchEventKinds.OVERFLOW) {
                            continue;
                        }

                        @SuppressWarnings("unchecked")
                        WatchEvent<Path> ev = (WatchEvent<Path>) event;
                        Path name = ev.context();
                        Path child = dir.resolve(name);

                        // Checked in order: ancestor creation, the databases directory, a database
                        // directory, a network directory. An event for
                        // /dbs/db1/network/rcv.conf.txt comes from the key for /dbs/db1/network,
                        // whose parent is not /dbs, so it reaches the network check.
                        try {
                            if (!dbsDirectoryReady && dir.equals(dbsWatchDirectory)) {
                                handleDbsDirectoryCreationEvent(kind, child, dir);
                                continue;
                            }
                            if (dir.equals(dbsDirectory)) {
                                handleDatabaseDirectoryEvent(kind, child);
                                continue;
                            }
                            if (dir.getParent() != null && dir.getParent().equals(dbsDirectory)) {
                                handleDbSubdirectoryEvent(kind, child);
                                continue;
                            }
                            if (networkDirectories.contains(dir)) {
                                handleNetworkDirectoryEvent(kind, child);
                            }
                        } catch (Exception handlerException) {
                            logger.log(Level.WARNING, "Error handling watch event for " + child + ": " + handlerException.getMessage());
                            logger.getLogger().log(Level.FINE, "Error handling watch event for " + child, handlerException);
                        }
                    }

                    // A key becomes invalid when its directory is deleted or the key is cancelled.
                    // Dropping the mapping from networkDirectories lets a recreated network
                    // directory be registered again.
                    boolean valid = key.reset();
                    if (!valid) {
                        Path removed = watchDirectories.remove(key);
                        if (removed != null) {
                            networkDirectories.remove(removed);
                        }
                    }
                }
            } finally {
                shutdownResources();
                WATCHER_MANAGER.clear(this);
            }
        }

        /**
         * Walks upward, e.g. for /a/b/c with only /a present it returns /a. A regular file at /a/b
         * raises an IOException instead.
         */
        private Path findNearestExistingDirectory(Path directory) throws IOException {
            for (Path candidate = directory; candidate != null; candidate = candidate.getParent()) {
                if (Files.isDirectory(candidate)) {
                    return candidate;
                }
                if (Files.exists(candidate)) {
                    throw new IOException(candidate + " is not a directory!");
                }
            }
            throw new IOException("No existing parent directory for " + directory);
        }

        /**
         * Descends one level at a time. relativize(...).getName(0) gives the next path component
         * below current. An existing child replaces current and its watch is dropped; a missing
         * child is remembered, and the walk stops until its creation event arrives.
         */
        private void watchForDbsDirectory(Path existingDirectory) throws IOException {
            Path current = existingDirectory;
            while (!current.equals(dbsDirectory)) {
                registerPath(current, StandardWatchEventKinds.ENTRY_CREATE);
                dbsWatchDirectory = current;
                Path next = current.resolve(current.relativize(dbsDirectory).getName(0));
                if (Files.isDirectory(next)) {
                    unregisterPath(current);
                    current = next;
                } else if (Files.exists(next)) {
                    throw new IOException(next + " is not a directory!");
                } else {
                    nextDbsDirectory = next;
                    logger.log(Level.FINE, "Watching for dbs directory creation in " + current + ": " + next);
                    return;
                }
            }

            // Once the databases directory is reached, it is watched for new database directories
            // and the existing ones are registered.
            registerPath(dbsDirectory, StandardWatchEventKinds.ENTRY_CREATE);
            dbsWatchDirectory = null;
            nextDbsDirectory = null;
            dbsDirectoryReady = true;
            logger.log(Level.FINE, "Watching dbs directory " + dbsDirectory);
            registerExistingDatabaseDirectories();
        }

        /**
         * Creations other than the awaited child are ignored. The walk resumes from the new
         * directory before the old ancestor's watch is cancelled, so no level goes unwatched in
         * between.
         */
        private void handleDbsDirectoryCreationEvent(WatchEvent.Kind<?> kind, Path child, Path watchedDirectory) throws IOException {
            if (kind != StandardWatchEventKinds.ENTRY_CREATE) {
                return;
            }

            if (!child.equals(nextDbsDirectory) || !Files.isDirectory(child)) {
                return;
            }

            watchForDbsDirectory(child);
            unregisterPath(watchedDirectory);
        }

        /**
         * Cancels every key mapped to the path; removing entries while iterating is permitted by
         * ConcurrentHashMap's iterators.
         */
        private void unregisterPath(Path path) {
            for (Map.Entry<WatchKey, Path> entry : watchDirectories.entrySet()) {
                if (entry.getValue().equals(path)) {
                    entry.getKey().cancel();
                    watchDirectories.remove(entry.getKey());
                }
            }
        }

        /**
         * Only new directories count as databases; files created in the databases directory are
         * ignored.
         */
        private void handleDatabaseDirectoryEvent(WatchEvent.Kind<?> kind, Path dbPath) {
            if (kind != StandardWatchEventKinds.ENTRY_CREATE) {
                return;
            }

            if (!Files.isDirectory(dbPath)) {
                return;
            }

            logger.log(Level.FINE, "Detected new database directory: " + dbPath.getFileName());
            registerDatabaseDirectory(dbPath);
        }

        /**
         * Only a directory named exactly "network" inside a database directory is taken up.
         */
        private void handleDbSubdirectoryEvent(WatchEvent.Kind<?> kind, Path child) {
            if (kind != StandardWatchEventKinds.ENTRY_CREATE) {
                return;
            }

            if (child.getFileName() != null && "network".equals(child.getFileName().toString()) && Files.isDirectory(child)) {
                registerNetworkDirectory(child);
            }
        }

        /**
         * Both creation and modification of the file trigger a refresh; deletions are not
         * registered for network directories.
         */
        private void handleNetworkDirectoryEvent(WatchEvent.Kind<?> kind, Path child) {
            String filename = child.getFileName() != null ? child.getFileName().toString() : "";
            if (!(kind == StandardWatchEventKinds.ENTRY_CREATE || kind == StandardWatchEventKinds.ENTRY_MODIFY)) {
                return;
            }

            if ("rcv.conf.txt".equalsIgnoreCase(filename)) {
                logger.log(Level.FINE, "Detected change to " + child + ". Scheduling hosts refresh.");
                onRcvConfDetected(child);
            }
        }

        /**
         * The first call in a window sets the flag and schedules; later calls return at once.
         * Three events within 100 ms give one refresh, 250 ms after the first.
         */
        private void scheduleRefresh() {
            synchronized (debounceLock) {
                if (refreshScheduled) {
                    return;
                }
                refreshScheduled = true;
            }
            debounceExecutor.schedule(this::processPendingEvents, REFRESH_DEBOUNCE_MILLIS, TimeUnit.MILLISECONDS);
        }

        /**
         * Pending paths are cleared before the refresh, so paths added while it runs stay pending
         * and are rescheduled in the finally block. Failures are logged and the watcher keeps
         * running.
         */
        private void processPendingEvents() {
            try {
                if (!pendingNetworkEvents.isEmpty()) {
                    logger.log(Level.FINE, "Processing " + pendingNetworkEvents.size() + " pending rcv.conf.txt change(s).");
                }
                pendingNetworkEvents.clear();
                refreshHostsFileWithRetry(logger, NUM_RETRIES, hostsFilePath);
            } catch (Exception handlerException) {
                logger.log(Level.WARNING, "Failed to refresh hosts file after watcher change batch: " + handlerException.getMessage());
                logger.getLogger().log(Level.FINE, "Refresh failure for watcher batch", handlerException);
            } finally {
                synchronized (debounceLock) {
                    refreshScheduled = false;
                    if (!pendingNetworkEvents.isEmpty()) {
                        scheduleRefresh();
                    }
                }
            }
        }

        /**
         * A failure to list the directory propagates to watchForDbsDirectory and from there to its
         * caller.
         */
        private void registerExistingDatabaseDirectories() throws IOException {
            try (DirectoryStream<Path> directories = Files.newDirectoryStream(dbsDirectory)) {
                for (Path path : directories) {
                    if (Files.isDirectory(path)) {
                        registerDatabaseDirectory(path);
                    }
                }
            }
        }

        /**
         * A registration failure is logged at FINE, and an existing network subdirectory is still
         * checked, since it may have been created together with the database directory.
         */
        private void registerDatabaseDirectory(Path dbPath) {
            try {
                registerPath(dbPath, StandardWatchEventKinds.ENTRY_CREATE);
                logger.log(Level.FINE, "Watching db directory " + dbPath);
            } catch (IOException ioException) {
                logger.log(Level.FINE, "Failed to register database directory " + dbPath + ": " + ioException.getMessage());
                logger.getLogger().log(Level.FINE, "Failed to register database directory " + dbPath, ioException);
            }

            Path networkPath = dbPath.resolve("network");
            if (Files.isDirectory(networkPath)) {
                registerNetworkDirectory(networkPath);
            }
        }

        /**
         * Duplicates are possible when both the database-directory scan and a "network" creation
         * event reach the same path. On failure the path is removed again so a later event can
         * retry.
         */
        private void registerNetworkDirectory(Path networkPath) {
            if (!Files.isDirectory(networkPath)) {
                return;
            }

            if (!networkDirectories.add(networkPath)) {
                return;
            }

            try {
                registerPath(networkPath, StandardWatchEventKinds.ENTRY_CREATE, StandardWatchEventKinds.ENTRY_MODIFY);
                logger.log(Level.FINE, "Watching network directory " + networkPath);
                // A file that existed before the watch was placed is queued here, because no event
                // would report it.
                if (enqueueInitialHostsRefresh(networkPath, this::onRcvConfDetected, logger)) {
                    logger.log(Level.FINE, "Scheduled hosts refresh for existing rcv.conf.txt in " + networkPath);
                }
            } catch (IOException ioException) {
                networkDirectories.remove(networkPath);
                logger.log(Level.FINE, "Failed to register network directory " + networkPath + ": " + ioException.getMessage());
                logger.getLogger().log(Level.FINE, "Failed to register network directory " + networkPath, ioException);
            }
        }

        /**
         * Registering an already-watched directory returns its existing key with the new event
         * kinds, and the map entry is overwritten.
         */
        private void registerPath(Path path, WatchEvent.Kind<?>... kinds) throws IOException {
            WatchKey key = path.register(watchService, kinds);
            watchDirectories.put(key, path);
        }

        /**
         * Feeds both watch events and the initial check for existing files into the same debounced
         * refresh.
         */
        private void onRcvConfDetected(Path rcvConfPath) {
            pendingNetworkEvents.add(rcvConfPath);
            scheduleRefresh();
        }

        /**
         * Idempotent. removeShutdownHook throws IllegalStateException once the JVM is shutting
         * down, which is the case when the hook itself calls this. Closing the logger here ends
         * the watcher's log output.
         */
        private void shutdownResources() {
            if (!shutdownExecuted.compareAndSet(false, true)) {
                return;
            }
            try {
                watchService.close();
            } catch (IOException ignored) {
            }
            debounceExecutor.shutdownNow();
            try {
                Runtime.getRuntime().removeShutdownHook(shutdownHook);
            } catch (IllegalStateException | SecurityException ignored) {
            }
            LogManager.closeWorkflowLogger(logger);
        }
    }
}
