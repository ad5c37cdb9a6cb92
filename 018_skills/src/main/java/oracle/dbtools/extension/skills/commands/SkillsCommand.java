/*
 * Implements the SKILLS command. handleEvent dispatches the parsed subcommand to list or sync.
 * list prints a table of the skill directories in the local repository, with the install status of
 * each skill per agent. sync clones or fetches the skills repository, installs skills into
 * detected agents, and records each phase in a sync log. All registry, repository and installation
 * work goes through one SkillsRegistryEngine held for the listener's lifetime, and
 * SkillsRegistryExceptions are reported as error messages instead of being thrown out.
 */
package oracle.dbtools.extension.skills.commands;

import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.Connection;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeSet;
import java.util.stream.Collectors;

import oracle.dbtools.common.utils.MessageConfig;
import oracle.dbtools.common.utils.MessageUtils;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.command.ParsedCommandListener;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.skills.registry.RepositoryStatus;
import oracle.dbtools.skills.registry.RepositoryUpdateStatus;
import oracle.dbtools.skills.registry.SkillInstallation;
import oracle.dbtools.skills.registry.SkillInstallationReport;
import oracle.dbtools.skills.registry.SkillInstallationResult;
import oracle.dbtools.skills.registry.SkillRepository;
import oracle.dbtools.skills.registry.SkillsRegistry;
import oracle.dbtools.skills.registry.SkillsRegistryEngine;
import oracle.dbtools.skills.registry.SkillsRegistryException;
import oracle.dbtools.util.print.FormattedTable;
import oracle.dbtools.util.print.PrintTheme;
import oracle.dbtools.util.print.TerminalTableFormatter;

public class SkillsCommand extends ParsedCommandListener {

    /**
     * Supplied by the package-private constructor, or taken from the engine's default by the
     * public one.
     */
    private final SkillsRegistryEngine registryEngine;

    public SkillsCommand() {
        this(SkillsRegistryEngine.defaultEngine());
    }

    /**
     * Package-private, so code in this package can supply a different engine.
     */
    SkillsCommand(SkillsRegistryEngine registryEngine) {
        this.registryEngine = registryEngine;
    }

    /**
     * Dispatches on the parsed command id; list and sync catch their own registry failures and
     * return true.
     */
    @Override
    protected boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd,
                                  ParsedCommand parsedCommand) {
        Id command = parsedCommand.getType().getId();
        // Sets debug and verbose output from this command's own flags before any message is
        // written, so the debug line below already honours -debug.
        MessageConfig.setupDebugVerbose(parsedCommand, ctx, SkillsOptions.DEBUG, SkillsOptions.VERBOSE);
        MessageUtils.debug(ctx, SkillsMessages.format("SKILLS_DEBUG_HANDLING_COMMAND", parsedCommand.getCommand()));

        if (command == SkillsCommands.LIST) {
            return list(ctx);
        }
        if (command == SkillsCommands.SYNC) {
            return sync(ctx, parsedCommand);
        }
        // A bare SKILLS is treated as handled with no action; any other id gives false.
        return command == SkillsCommands.SKILLS;
    }

    /**
     * A missing repository directory yields only a sync hint, and an empty one yields a warning;
     * both return before the registry file is loaded. The update check runs before the listing,
     * but its failures only reach debug output. Returns true even after a registry failure, which
     * is printed as an error.
     */
    private boolean list(ScriptRunnerContext ctx) {
        try {
            Path repositoryPath = registryEngine.oracleSkillsRepositoryPath();
            MessageUtils.verbose(ctx, SkillsMessages.format("SKILLS_LIST_REPOSITORY", repositoryPath.toAbsolutePath()));
            if (!Files.isDirectory(repositoryPath)) {
                MessageUtils.warn(ctx, SkillsMessages.getString("SKILLS_LIST_SYNC_HINT"));
                return true;
            }
            warnIfSkillsUpdateAvailable(ctx);
            List<String> skills = registryEngine.listOracleSkillsRootDirectories();
            if (skills.isEmpty()) {
                MessageUtils.warn(ctx, SkillsMessages.format("SKILLS_LIST_EMPTY", repositoryPath.toAbsolutePath()));
                return true;
            }
            // registryEngine.load() supplies the recorded installations that decide each row's
            // status.
            ctx.writeln(renderSkillsTable(ctx, skills, registryEngine.load()));
        } catch (SkillsRegistryException e) {
            MessageUtils.debugException(ctx, e);
            MessageUtils.error(ctx, SkillsMessages.format("SKILLS_LIST_FAILED", e.getMessage()));
        }
        return true;
    }

    /**
     * Builds a header row plus one row per repository directory name. Recorded installations are
     * grouped by skill name so that each row sees only its own; a skill with none gets an empty
     * list and so shows AVAILABLE. Column width comes from terminalWidth.
     */
    private String renderSkillsTable(ScriptRunnerContext ctx, List<String> skills,
                                     SkillsRegistry registry) {
        Map<String, List<SkillInstallation>> installationsBySkill = registry.installations().stream()
                .collect(Collectors.groupingBy(SkillInstallation::skillName));
        List<List<String>> rows = new ArrayList<>();
        rows.add(List.of("Skill", "Status", "Agents"));
        for (String skill : skills) {
            // The home directory is used to expand target paths that start with ~/.
            SkillListStatus status =
                    skillListStatus(installationsBySkill.getOrDefault(skill, List.of()), Path.of(System.getProperty("user.home")));
            rows.add(List.of(skill, status.status(), formatValues(status.agents())));
        }
        TerminalTableFormatter formatter = new TerminalTableFormatter(
                rows,
                PrintTheme.HEAVY_ASCII,
                ctx.isCommandLine(),
                terminalWidth(ctx));
        FormattedTable formattedTable = formatter.format();
        return formatter.renderToString(formattedTable);
    }

    /**
     * Folds all recorded installations of one skill into one status. It is INSTALLED if any target
     * exists, and then lists only the agents whose target exists; otherwise it is MISSING and
     * lists the agents whose targets are gone. Example: agents a and b where only b's target is on
     * disk gives INSTALLED with [b], and a is not shown. TreeSets sort the agent names and drop
     * duplicates. A null agent is shown as unknown, and a null or blank target counts as missing.
     */
    private SkillListStatus skillListStatus(List<SkillInstallation> installations, Path home) {
        if (installations.isEmpty()) {
            return new SkillListStatus("AVAILABLE", List.of());
        }
        Set<String> installedAgents = new TreeSet<>();
        Set<String> missingAgents = new TreeSet<>();
        for (SkillInstallation installation : installations) {
            Path target = resolvePath(installation.targetPath(), home);
            String agent = installation.agent() == null ? "unknown" : installation.agent();
            if (target != null && Files.exists(target)) {
                installedAgents.add(agent);
            } else {
                missingAgents.add(agent);
            }
        }
        if (!installedAgents.isEmpty()) {
            return new SkillListStatus("INSTALLED", new ArrayList<>(installedAgents));
        }
        return new SkillListStatus("MISSING", new ArrayList<>(missingAgents));
    }

    /**
     * Expands a leading ~/ against home, so ~/x/skill with home /u/me becomes /u/me/x/skill; any
     * other path resolves against the working directory. Results are absolute and normalized. A
     * bare ~ or ~user is not expanded. Null or blank input gives null, which skillListStatus
     * counts as missing.
     */
    private Path resolvePath(String path, Path home) {
        if (path == null || path.isBlank()) {
            return null;
        }
        if (path.startsWith("~/")) {
            return home.resolve(path.substring(2)).toAbsolutePath().normalize();
        }
        return Path.of(path).toAbsolutePath().normalize();
    }

    /**
     * Falls back to 120 columns when the context has no console reader.
     */
    private int terminalWidth(ScriptRunnerContext ctx) {
        if (ctx.getSQLPlusConsoleReader() != null) {
            return ctx.getSQLPlusConsoleReader().getWidth();
        }
        return 120;
    }

    /**
     * Compares the local and remote commits of the repository branch and warns only when updates
     * exist. A failed check is written to debug output only, so the listing goes on.
     */
    private void warnIfSkillsUpdateAvailable(ScriptRunnerContext ctx) {
        try {
            RepositoryUpdateStatus status = registryEngine.checkOracleSkillsRepositoryUpdates();
            MessageUtils.debug(ctx, SkillsMessages.format(
                    "SKILLS_LIST_UPDATE_CHECK", status.branch(), status.localCommit(), status.remoteCommit()));
            if (status.hasUpdates()) {
                MessageUtils.warn(ctx, SkillsMessages.format(
                        "SKILLS_LIST_UPDATE_AVAILABLE", status.branch(), status.remoteCommit()));
            }
        } catch (SkillsRegistryException e) {
            MessageUtils.debugException(ctx, e);
            MessageUtils.debug(ctx, SkillsMessages.format("SKILLS_LIST_UPDATE_CHECK_FAILED", e.getMessage()));
        }
    }

    /**
     * Runs the phases in order: open the log, initialise the registry, find the oracle-skills
     * entry, clone or fetch it at the requested version, then install the chosen skills into
     * detected agents. The first SkillsRegistryException skips the remaining phases. It is added
     * to the log if one was opened, then printed as an error. The log is closed in finally
     * whenever it was created. Because the catch runs first, the log path still prints after the
     * error. Returns true in every case.
     */
    private boolean sync(ScriptRunnerContext ctx, ParsedCommand parsedCommand) {
        // Stays null until create succeeds; logFailure and the finally block both check for null,
        // so a failure while creating the log is still reported.
        SkillsSyncLog log = null;
        // Read outside the try, so both values are known before any log exists; an absent or blank
        // -version becomes latest.
        String version = version((String) parsedCommand.getOptionValue(SkillsOptions.VERSION));
        boolean force = parsedCommand.isFlagSet(SkillsOptions.FORCE);
        try {
            log = SkillsSyncLog.create(registryEngine.paths().logsDirectory());
            log.start(parsedCommand.getCommand(), registryEngine.paths());
            MessageUtils.verbose(ctx, SkillsMessages.format("SKILLS_SYNC_LOG_FILE", log.path().toAbsolutePath()));
            MessageUtils.verbose(ctx, SkillsMessages.format("SKILLS_SYNC_REGISTRY", registryEngine.paths().registryFile().toAbsolutePath()));
            log.section(SkillsMessages.getString("SKILLS_SYNC_LOG_SECTION_REGISTRY"));
            log.detail("registryFile", registryEngine.paths().registryFile().toAbsolutePath());
            SkillsRegistry registry = registryEngine.initialize();
            // A registry with no oracle-skills entry becomes a SkillsRegistryException, so it
            // takes the same failure path as the other errors.
            SkillRepository repository = registry.repository("oracle-skills")
                    .orElseThrow(() ->
                            new SkillsRegistryException(SkillsMessages.format("SKILLS_REPOSITORY_NOT_CONFIGURED", "oracle-skills"))
                    );
            logRepository(log, repository);
            MessageUtils.verbose(ctx, SkillsMessages.format("SKILLS_SYNC_REPOSITORY",
                    repository.id(), repository.url(), registryEngine.paths().resolveRepository(repository).toAbsolutePath()));

            MessageUtils.verbose(ctx, SkillsMessages.getString("SKILLS_SYNC_CLONE_OR_FETCH"));
            log.section(SkillsMessages.getString("SKILLS_SYNC_LOG_SECTION_REPOSITORY_SYNC"));
            log.detail("action", "clone-or-fetch");
            log.detail("requestedVersion", version);
            // The version is passed as resolved above, e.g. latest when -version was omitted.
            RepositoryStatus status = registryEngine.syncOracleSkillsRepository(version);
            logRepositoryStatus(log, status);
            MessageUtils.success(ctx, SkillsMessages.format("SKILLS_SYNC_COMPLETE",
                    status.path().toAbsolutePath(), status.requestedVersion(),
                    status.resolvedRef(), status.resolvedCommit()));

            MessageUtils.verbose(ctx, SkillsMessages.getString("SKILLS_SYNC_INSTALL_CHECK"));
            // For example, -skill-name "a, b,,a" gives [a, b]; an empty list is passed on as it
            // is.
            List<String> skillNames = skillNames((String) parsedCommand.getOptionValue(SkillsOptions.SKILL_NAME));
            log.section(SkillsMessages.getString("SKILLS_SYNC_LOG_SECTION_INSTALL_REQUEST"));
            log.detail("requestedSkills", formatValues(skillNames));
            log.detail("forceOverwrite", force);
            if (!skillNames.isEmpty()) {
                MessageUtils.verbose(ctx, SkillsMessages.format("SKILLS_SYNC_INSTALL_REQUESTED", formatValues(skillNames)));
            }
            SkillInstallationReport report = registryEngine.installOracleSkillsToDetectedAgents(skillNames, force);
            logInstallationReport(log, report);
            // Requested names reported as missing are only warned about; the run goes on to report
            // the installed count.
            if (!report.missingSkillNames().isEmpty()) {
                MessageUtils.warn(ctx, SkillsMessages.format("SKILLS_SYNC_INSTALL_MISSING_SKILLS", formatValues(report.missingSkillNames())));
            }
            MessageUtils.verbose(ctx, SkillsMessages.format("SKILLS_SYNC_INSTALL_DETECTED", formatValues(report.detectedAgentIds())));
            MessageUtils.success(ctx, SkillsMessages.format("SKILLS_SYNC_INSTALL_COPIED", report.installedCount()));
            // Conflicts are shown on the console only in verbose mode, but logInstallationReport
            // has already logged them.
            if (!report.conflictTargets().isEmpty() && MessageConfig.isVerbose(ctx)) {
                MessageUtils.warn(ctx, SkillsMessages.format("SKILLS_SYNC_INSTALL_CONFLICTS", formatValues(report.conflictTargets())));
            }
            log.section(SkillsMessages.getString("SKILLS_SYNC_LOG_SECTION_COMPLETION"));
            log.detail("completedAt", Instant.now());
        } catch (SkillsRegistryException e) {
            logFailure(ctx, log, e);
            MessageUtils.debugException(ctx, e);
            MessageUtils.error(ctx, SkillsMessages.format("SKILLS_SYNC_FAILED", e.getMessage()));
        } finally {
            if (log != null) {
                closeLog(ctx, log);
            }
        }
        return true;
    }

    /**
     * Appends a failure section with the time and the exception. A null log means creating the log
     * itself failed, so nothing is written. An error while writing goes only to debug output, so
     * the caller still prints the original failure.
     */
    private void logFailure(ScriptRunnerContext ctx, SkillsSyncLog log, SkillsRegistryException exception) {
        if (log == null) {
            return;
        }
        try {
            log.section(SkillsMessages.getString("SKILLS_SYNC_LOG_SECTION_FAILURE"));
            log.detail("failedAt", Instant.now());
            log.exception(exception);
        } catch (SkillsRegistryException logException) {
            MessageUtils.debugException(ctx, logException);
        }
    }

    /**
     * The path is read before close and is printed as a success message only if close succeeds; a
     * close failure is printed as an error instead.
     */
    private void closeLog(ScriptRunnerContext ctx, SkillsSyncLog log) {
        Path logPath = log.path().toAbsolutePath();
        try {
            log.close();
            MessageUtils.success(ctx, SkillsMessages.format("SKILLS_SYNC_LOG_FILE", logPath));
        } catch (SkillsRegistryException e) {
            MessageUtils.debugException(ctx, e);
            MessageUtils.error(ctx, SkillsMessages.format("SKILLS_SYNC_LOG_FAILED", e.getMessage()));
        }
    }

    /**
     * Records the repository entry as stored in the registry before the fetch, so the log holds
     * its earlier commit and sync state next to the post-sync values from logRepositoryStatus.
     */
    private void logRepository(SkillsSyncLog log, SkillRepository repository) {
        log.section(SkillsMessages.getString("SKILLS_SYNC_LOG_SECTION_REPOSITORY_CONFIGURATION"));
        log.detail("id", repository.id());
        log.detail("url", repository.url());
        log.detail("branch", repository.branch());
        log.detail("localPath", repository.localPath());
        log.detail("lastSync", repository.lastSync());
        log.detail("commit", repository.commit());
        log.detail("requestedVersion", repository.requestedVersion());
        log.detail("resolvedRef", repository.resolvedRef());
        log.detail("resolvedCommit", repository.resolvedCommit());
        log.detail("resolvedPath", registryEngine.paths().resolveRepository(repository));
    }

    /**
     * Writes into the current repository-sync section, using repository.-prefixed keys that keep
     * these values apart from the same names in the configuration section.
     */
    private void logRepositoryStatus(SkillsSyncLog log, RepositoryStatus status) {
        log.detail("repository.id", status.id());
        log.detail("repository.path", status.path().toAbsolutePath());
        log.detail("repository.url", status.url());
        log.detail("repository.branch", status.branch());
        log.detail("repository.commit", status.commit());
        log.detail("repository.requestedVersion", status.requestedVersion());
        log.detail("repository.resolvedRef", status.resolvedRef());
        log.detail("repository.resolvedCommit", status.resolvedCommit());
    }

    /**
     * Writes one result line per installation, with its status, the agent's id and paths, the
     * entry name and the absolute target path. List fields go through formatValues, so an empty
     * list is written as the SKILLS_NONE text.
     */
    private void logInstallationReport(SkillsSyncLog log, SkillInstallationReport report) {
        log.section(SkillsMessages.getString("SKILLS_SYNC_LOG_SECTION_INSTALL_REPORT"));
        log.detail("installedCount", report.installedCount());
        log.detail("detectedAgents", formatValues(report.detectedAgentIds()));
        log.detail("missingAgents", formatValues(report.missingAgentIds()));
        log.detail("missingRequestedSkills", formatValues(report.missingSkillNames()));
        log.detail("conflictTargets", formatValues(report.conflictTargets()));
        for (SkillInstallationResult result : report.results()) {
            log.detail("result", result.status() + " agent=" + result.agent().id()
                    + " displayName=" + result.agent().displayName()
                    + " projectPath=" + result.agent().projectPath()
                    + " globalPath=" + result.agent().globalPath()
                    + " entry=" + result.entryName()
                    + " target=" + result.targetPath().toAbsolutePath());
        }
    }

    /**
     * Joins with a comma and a space, so [a, b] becomes "a, b"; an empty list becomes the
     * SKILLS_NONE message text.
     */
    private String formatValues(List<String> values) {
        if (values.isEmpty()) {
            return SkillsMessages.getString("SKILLS_NONE");
        }
        return String.join(", ", values);
    }

    /**
     * Status label and sorted agent names for one table row, produced by skillListStatus.
     */
    private static final class SkillListStatus {
        private final String status;
        private final List<String> agents;

        private SkillListStatus(String status, List<String> agents) {
            this.status = status;
            this.agents = agents;
        }

        private String status() {
            return status;
        }

        private List<String> agents() {
            return agents;
        }
    }

    /**
     * Splits on commas, trims each entry, and drops empty entries and duplicates while keeping
     * first-seen order, so " b, a,,b " gives [b, a]. Null or blank input gives an empty list.
     */
    private List<String> skillNames(String value) {
        if (value == null || value.isBlank()) {
            return List.of();
        }
        return Arrays.stream(value.split(","))
                .map(String::trim)
                .filter(name -> !name.isEmpty())
                .distinct()
                .collect(Collectors.toList());
    }

    /**
     * An absent or blank value means latest; any other value is trimmed, e.g. " v1 " gives v1.
     */
    private String version(String value) {
        if (value == null || value.isBlank()) {
            return "latest";
        }
        return value.trim();
    }

    /**
     * The grammar of the command, its subcommands and options comes from SkillsType.
     */
    @Override
    protected Type createType() {
        return SkillsType.commandType();
    }

    /**
     * Rewrites double-dash options to the single-dash form, e.g. --force becomes -force. The
     * replacement is plain text over the whole command line.
     */
    @Override
    protected String adjustCmdSql(String sql) {
        return sql.replace("--skill-name", "-skill-name")
                .replace("--version", "-version")
                .replace("--force", "-force")
                .replace("--debug", "-debug")
                .replace("--verbose", "-verbose");
    }

    @Override
    public String getDescription() {
        return SkillsMessages.getString("SKILLS_COMMAND_DESCRIPTION");
    }

    /**
     * Lets the command run without a database connection; handleEvent never uses conn.
     */
    @Override
    public boolean needsConnection() {
        return false;
    }

}
