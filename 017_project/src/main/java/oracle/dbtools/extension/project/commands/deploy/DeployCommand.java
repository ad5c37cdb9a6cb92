/*
 * Deploys a release artifact. The archive is extracted into a fresh temporary directory, and an
 * optional defaults file replaces its env properties file. Each line's first bare -log option in
 * install.sql gets a -log-path pointing at the log directory, and install.sql is run through
 * SqlClCommandsRunner from inside that directory. run resolves the command options into paths and
 * calls the echoing deployArtifact; deployArtifactCapturingOutput runs the same private core but
 * collects messages into a string. The core temporarily repoints the context's cd path, _PWD
 * variable and the ProjectConfig and LbUtils contexts, and its finally block restores the cd path,
 * _PWD and the Liquibase config context and deletes the temporary directory.
 */
package oracle.dbtools.extension.project.commands.deploy;

import com.google.common.base.Throwables;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.extension.project.commands.Interfaces.CommandInterface;
import oracle.dbtools.extension.project.commands.ProjectMessages;
import oracle.dbtools.extension.project.commands.handler.ProjectOptions;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.exceptions.ProjectConnectionException;
import oracle.dbtools.extension.project.core.exceptions.ProjectDBConnectionException;
import oracle.dbtools.extension.project.core.exceptions.ProjectDeployException;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.dbtools.extension.project.core.utils.FileCompressionUtils;
import oracle.dbtools.extension.project.core.utils.ProjectFileUtils;
import oracle.dbtools.raptor.liquibase.util.LbUtils;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.runner.SqlClCommandsRunner;

import org.apache.commons.io.FilenameUtils;

public class DeployCommand implements CommandInterface {

    /**
     * Decided once at class load from os.name; run uses it to choose between Windows path handling
     * and tilde expansion.
     */
    private static final boolean OS_IS_WINDOWS;

    static {
        String os = System.getProperty("os.name");
        OS_IS_WINDOWS = os.startsWith("Windows");
    }

    /**
     * Deploy a release artifact by replaying its install.sql from an extracted temporary directory.
     *
     * @param conn current connection
     * @param ctx runner context used for SQL execution and logging
     * @param artifactFile deployment artifact
     * @param logPath optional log directory override (null keeps current cwd fallback)
     * @param defaultsFile optional defaults file that overrides env/defaultProperties.sql
     */
    public static void deployArtifact(
            Connection conn,
            ScriptRunnerContext ctx,
            Path artifactFile,
            Path logPath,
            Path defaultsFile
    ) throws ProjectDeployException {
        // Echoing variant: output goes straight to the context, and the core's returned string is
        // dropped.
        deployArtifact(
                conn,
                ctx,
                artifactFile,
                logPath,
                defaultsFile,
                true
        );
    }

    /**
     * Deploy a release artifact and return the generated install/log output instead of echoing it.
     *
     * @param conn current connection
     * @param ctx runner context used for SQL execution and logging
     * @param artifactFile deployment artifact
     * @param logPath optional log directory override (null keeps current cwd fallback)
     * @param defaultsFile optional defaults file that overrides env/defaultProperties.sql
     * @return collected SQL output plus resolved log-file location notes
     */
    public static String deployArtifactCapturingOutput(
            Connection conn,
            ScriptRunnerContext ctx,
            Path artifactFile,
            Path logPath,
            Path defaultsFile
    ) throws ProjectDeployException {
        // Capturing variant: the defaults import note, start message, runner output and log
        // location note are not echoed but returned, joined by line separators; verbose messages
        // are still emitted.
        return deployArtifact(
                conn,
                ctx,
                artifactFile,
                logPath,
                defaultsFile,
                false
        );
    }

    /**
     * Shared core, in which echoOutput picks between writing messages to ctx and appending them to
     * capturedMessages. Steps run in the order validate, extract, patch, run. The finally block
     * undoes the context changes and deletes the extracted copy whether install.sql succeeded or
     * threw. The result is the collected messages, or the raw runner output when none were
     * collected, which is the case in echo mode.
     */
    private static String deployArtifact(
            Connection conn,
            ScriptRunnerContext ctx,
            Path artifactFile,
            Path logPath,
            Path defaultsFile,
            boolean echoOutput
    ) throws ProjectDeployException {
        // These start null so the finally block can tell whether a temporary directory was
        // created; if the method throws before the originals are read, finally writes these nulls
        // back into the context.
        Path artifactPath = null;
        Object originalCdpath = null;
        String originalCwd = null;
        ScriptRunnerContext originalCtx = null;
        String capturedOutput = "";

        /* use builder approach to collect outputs */
        StringBuilder capturedMessages = new StringBuilder();

        try {
            if (conn == null) {
                throw new ProjectConnectionException(ProjectMessages.getString(
                        "NO_CONNECTION"
                ));
            }
            // The current cd path, _PWD value and project context are saved before anything is
            // changed, because they are repointed at the extracted directory for the run below.
            originalCdpath = ctx.getProperty("script.runner.cd_command");
            originalCwd = (String) ctx.getMap().get(ScriptRunnerContext.SqlplusVariable._PWD.toString());
            originalCtx = ProjectConfig.getCurrentContext();
            ProjectConfig.setScriptRunnerContext(ctx);

            // A null logPath falls back to the working directory, and a relative one is resolved
            // against it; for example, logs with working directory /home/u/proj becomes
            // /home/u/proj/logs.
            Path resolvedLogPath = logPath != null ? logPath : Path.of(ProjectConfig.getCWD());
            if (!resolvedLogPath.isAbsolute()) {
                resolvedLogPath = Path.of(ProjectConfig.getCWD())
                        .resolve(resolvedLogPath)
                        .normalize();
            }
            // The artifact path is resolved the same way, so callers may pass a path relative to
            // the project working directory.
            Path resolvedArtifactFile = artifactFile;
            if (!resolvedArtifactFile.isAbsolute()) {
                resolvedArtifactFile = Path.of(ProjectConfig.getCWD())
                        .resolve(resolvedArtifactFile)
                        .normalize();
            }

            // check database connection
            if (ctx.getCurrentConnection() == null) {
                GeneralMessages.errorMessage(DeployMessages.getString(DeployMessages.DB_CONN_EXCEPTION));
                throw new ProjectConnectionException(DeployMessages.getString(DeployMessages.DB_CONN_EXCEPTION));
            }

            File file = resolvedArtifactFile.toFile();
            if (!file.exists()) {
                throw new ProjectDeployException(DeployMessages.format(
                        DeployMessages.FILE_DOESNT_EXIST,
                        file
                ));
            }
            // FilenameUtils.getBaseName drops the directory and the last extension, so
            // /tmp/rel-1.0.zip is logged as rel-1.0.
            String baseName = FilenameUtils.getBaseName(file.toString());
            GeneralMessages.verboseMessage(DeployMessages.format(
                    DeployMessages.EXTRACT_FILE_NAME,
                    baseName
            ));

            // The exists test repeats the one above; the isFile test is what rejects a directory
            // passed as the artifact.
            if (!file.exists() || !file.isFile()) {
                throw new ProjectDeployException(DeployMessages.format(DeployMessages.NO_PROPER_ARTIFACT_PROVIDED));
            }

            GeneralMessages.verboseMessage(DeployMessages.format(DeployMessages.ARTIFACT_DECOMPRESSION));
            // Files.createTempDirectory uses the random UUID as a name prefix in the default
            // temporary folder, so separate deployments extract into separate directories.
            UUID uuid = UUID.randomUUID();
            artifactPath = Files.createTempDirectory(uuid.toString());
            FileCompressionUtils.decompressFile(
                    Path.of(file.getPath()),
                    artifactPath
            );
            GeneralMessages.verboseMessage(DeployMessages.format(
                    DeployMessages.ARTIFACT_DECOMPRESSED,
                    artifactPath
            ));

            // The defaults file replaces the content of the extracted copy only.
            // env/defaultProperties.sql is preferred and env/default.properties is used when it is
            // absent; a missing defaults file or a missing target both fail with
            // FILE_DOESNT_EXIST.
            if (defaultsFile != null ) {
                Path defaultsFilePath = defaultsFile;
                if (!defaultsFilePath.isAbsolute()) {
                    defaultsFilePath = Path.of(ProjectConfig.getCWD())
                            .resolve(defaultsFilePath)
                            .normalize();
                }

                // check if file exists
                if (!defaultsFilePath.toFile().exists()) {
                    throw new ProjectDeployException(DeployMessages.format(
                            DeployMessages.FILE_DOESNT_EXIST,
                            defaultsFilePath.toString()
                    ));
                }

                // The defaults are read before the target is located, so an unreadable defaults
                // file fails as an IOException, which the catch below wraps in a
                // ProjectDeployException.
                List<String> defaultsFileLines = Files.readAllLines(defaultsFilePath); // read the defaults file
                Path defaultsPropertiesPath = Paths.get(artifactPath.toString(), "env/defaultProperties.sql");
                if(!Files.exists(defaultsPropertiesPath)){
                    defaultsPropertiesPath = Paths.get(artifactPath.toString(), "env/default.properties");
                }
                if(!defaultsPropertiesPath.toFile().exists()){
                    throw new ProjectDeployException(DeployMessages.format(
                            DeployMessages.FILE_DOESNT_EXIST,
                            defaultsPropertiesPath.toString()
                    ));
                }

                // Write the defaults file lines to the properties file to override it
                Files.write(
                        defaultsPropertiesPath,
                        defaultsFileLines
                );
                if (echoOutput) {
                    ctx.writeln(DeployMessages.getString(DeployMessages.DEFAULTS_FILE_IMPORT_SUCCESS));
                } else {
                    appendLine(
                            capturedMessages,
                            DeployMessages.getString(DeployMessages.DEFAULTS_FILE_IMPORT_SUCCESS)
                    );
                }
            }

            /* Check if installer present in extracted folder */
            Path installPath = Paths.get(
                    artifactPath.toString(),
                    "install.sql"
            );
            // install.sql must sit at the top of the extracted tree; this code does not look for
            // it anywhere else.
            if (!installPath.toFile().exists()) {
                throw new ProjectDeployException(DeployMessages.format(DeployMessages.INSTALL_DOESNT_EXIST));
            }

            if (echoOutput) {
                GeneralMessages.successMessage(DeployMessages.format(DeployMessages.STARTING_MIGRATION));
            } else {
                appendLine(
                        capturedMessages,
                        DeployMessages.format(DeployMessages.STARTING_MIGRATION)
                );
            }

            /* Read all content of the file and save it */
            List<String> lines = Files.readAllLines(installPath);
            List<String> updatedLines = new ArrayList<>();
            // Flag to indicate if we've added a log path
            boolean logfilecreated = false;

            // The lookarounds stop matches inside longer tokens: -log matches in lb update -log
            // but not in -logfile or -log-path, since no hyphen or word character may follow or
            // precede it.
            Pattern logPattern = Pattern.compile("(?<![\\w-])-log(?![\\w-])");
            Pattern logPathPattern = Pattern.compile("(?<![\\w-])-log-path(?![\\w-])");

            // Lines that already carry -log-path are left alone, and only the first bare -log on a
            // line is rewritten.
            for (String line : lines) {
                // Check if line contains -log but not -log-path
                if (logPattern.matcher(line)
                        .find() && !logPathPattern.matcher(line)
                        .find()) {
                    // replaceFirst treats the pattern text as a regex and the replacement as a
                    // template, so quoteReplacement escapes backslashes and dollar signs in paths
                    // such as C:\logs; lb update -log becomes lb update -log -log-path
                    // "/home/u/proj/logs".
                    line = line.replaceFirst(
                            logPattern.pattern(),
                            "-log -log-path \"" + Matcher.quoteReplacement(resolvedLogPath.toString()) + "\""
                    );
                    // Records that a log path was injected; the log-location message at the end
                    // depends on it.
                    logfilecreated = true;
                }
                updatedLines.add(line);
            }
            // The rewritten lines overwrite install.sql in the temporary copy; the artifact
            // archive itself is unchanged.
            Files.write(
                    installPath,
                    updatedLines
            );

            // Pointing the cd path and _PWD at the extracted directory lets relative script
            // references inside install.sql resolve there; both are restored in finally.
            ctx.putProperty("script.runner.cd_command", artifactPath.toString());
            ctx.getMap().put(ScriptRunnerContext.SqlplusVariable._PWD.toString(), artifactPath.toString());
            // LbUtils gets the same context; finally resets its config context to the one
            // ProjectConfig held before this call.
            LbUtils.setPctx(ctx);
            LbUtils.getConfig().setContext(ctx);

            SqlClCommandsRunner sqlClCommandsRunner = SqlClCommandsRunner.builder()
                    .context(ctx)
                    .connection(conn)
                    .build();

            // The script first changes into the extracted directory and then runs install.sql with
            // @; the runner's returned output is then echoed or collected.
            capturedOutput = sqlClCommandsRunner.run("cd " + artifactPath + "\n@install.sql" + "\n");
            if (echoOutput) {
                ctx.writeln(capturedOutput);
            } else {
                appendLine(
                        capturedMessages,
                        capturedOutput
                );
            }

            // The log location becomes a verbose message when echoing and a collected line when
            // capturing, and is skipped when no -log was rewritten.
            if (echoOutput && logfilecreated) {
                GeneralMessages.verboseMessage(DeployMessages.format(
                        DeployMessages.LOG_FILES_LOCATION,
                        resolvedLogPath
                ));
            } else if (logfilecreated) {
                appendLine(
                        capturedMessages,
                        DeployMessages.format(DeployMessages.LOG_FILES_LOCATION, resolvedLogPath)
                );
            }

            // This message is printed before the deletion, which happens in the finally block.
            GeneralMessages.verboseMessage(DeployMessages.format(
                    DeployMessages.REMOVE_DECOMPRESSED_ARTIFACT,
                    artifactPath
            ));

        } catch (IOException e) {
            // Only IOException is wrapped; ProjectDeployException and runtime exceptions from the
            // runner leave unchanged after finally runs.
            throw new ProjectDeployException(e);
        } finally {
            LbUtils.getConfig().setContext(originalCtx);
            ctx.putProperty("script.runner.cd_command", originalCdpath);
            ctx.getMap().put(ScriptRunnerContext.SqlplusVariable._PWD.toString(), originalCwd);
            // artifactPath is still null when the method fails before the temporary directory
            // exists, so nothing is deleted then.
            if (artifactPath != null) {
                ProjectFileUtils.recursiveDelete(artifactPath.toFile());
            }
        }

        /* Return the collected messages if any, else the raw runner output */
        return capturedMessages.length() == 0
                ? capturedOutput
                : capturedMessages.toString();
    }

    /*
    Append formatted line to buffer
     */
    private static void appendLine(StringBuilder builder, String value) {
        // Null and blank values add nothing; others lose trailing whitespace and end with the
        // platform line separator, so runner output ending in several newlines yields exactly one
        // separator.
        if (value == null || value.isBlank()) {
            return;
        }
        builder.append(value.stripTrailing())
                .append(System.lineSeparator());
    }

    /**
     * Entry point for project deploy: resolves the FILE, LOG_PATH and DEFAULTS_FILE options,
     * checks the connections and the artifact, then delegates to the echoing deployArtifact.
     */
    @Override
    public void run(
            Connection conn,
            ScriptRunnerContext ctx,
            ISQLCommand cmd,
            ParsedCommand command
    ) {
        try {
            // configure ctx and handlers for debugging
            ProjectConfig.setupDebugVerbose(command);

            String fileOption = (String) command.getOptionValue(ProjectOptions.Options.FILE);
            String logOption = (String) command.getOptionValue(ProjectOptions.Options.LOG_PATH);
            // The log path is already absolute here, so deployArtifact's own resolution leaves it
            // unchanged.
            Path logPath = logOption != null ? Path.of(logOption) : Path.of(ProjectConfig.getCWD());
            if (!logPath.isAbsolute()) {
                logPath = Path.of(ProjectConfig.getCWD())
                        .resolve(logPath)
                        .normalize();
            }

            if (conn == null) {
                throw new ProjectConnectionException(ProjectMessages.getString("NO_CONNECTION"));
            }

            // resolve relative paths against the cwd, expand tilde (~) to home directory
            if (OS_IS_WINDOWS) {
                fileOption = Paths.get(fileOption)
                        .normalize()
                        .toString();
                if (!fileOption.startsWith("\\") && !Paths.get(fileOption).isAbsolute()) {
                    fileOption = Paths.get(
                            ProjectConfig.getCWD(),
                            fileOption
                    )
                            .normalize()
                            .toString();
                }
            } else if (fileOption.contains("~") || fileOption.startsWith("/")) {
                fileOption = ProjectFileUtils.expandTilde(fileOption);
            } else {
                fileOption = Path.of(
                        ProjectConfig.getCWD(),
                        fileOption
                )
                        .toString();
            }

            GeneralMessages.verboseMessage(DeployMessages.getString(DeployMessages.CHECK_DB_CONN));

            // check database connection
            if (ctx.getCurrentConnection() == null) {
                GeneralMessages.errorMessage(DeployMessages.getString(DeployMessages.DB_CONN_EXCEPTION));
                throw new ProjectDBConnectionException(DeployMessages.getString(DeployMessages.DB_CONN_EXCEPTION));
            }

            File file = new File(fileOption);
            if (!file.exists()) {
                // A missing file is raised here as ProjectDBConnectionException, while a path that
                // exists but is not a file raises ProjectDeployException below.
                throw new ProjectDBConnectionException(DeployMessages.format(DeployMessages.FILE_DOESNT_EXIST,  file));
            }
            String baseName = FilenameUtils.getBaseName(file.toString());
            GeneralMessages.verboseMessage(DeployMessages.format(DeployMessages.EXTRACT_FILE_NAME,  baseName));

            if (!file.exists() || !file.isFile()) {
                throw new ProjectDeployException(DeployMessages.format(DeployMessages.NO_PROPER_ARTIFACT_PROVIDED));
            }

            // Get defaults file if provided
            String defaultsFile = (String)command.getOptionValue(ProjectOptions.Options.DEFAULTS_FILE);
            Path defaultsFilePath = null;
            // An empty DEFAULTS_FILE value is treated like an absent one, leaving the artifact's
            // properties file as extracted.
            if(defaultsFile != null && !defaultsFile.isEmpty()){
                defaultsFilePath = Paths.get(defaultsFile);
            }

            // Relative defaults paths are resolved inside deployArtifact; the returned string is
            // not used because the echoing variant has already written the output.
            deployArtifact(conn, ctx, Path.of(fileOption), logPath, defaultsFilePath);

        } catch (ProjectConnectionException pe) {
            // Connection exceptions show only their message, with no PROCESSING_ERROR wrapper and
            // no stack trace.
            GeneralMessages.errorMessage(pe.getMessage());
        } catch (Exception e) {
            // PROCESSING_ERROR is printed only when the context has a connection; in the
            // missing-connection case DB_CONN_EXCEPTION was already printed before the throw, so
            // only the debug trace is added.
            if (ctx.getCurrentConnection() != null) {
                GeneralMessages.errorMessage(ProjectMessages.format(
                        "PROCESSING_ERROR",
                        e.getLocalizedMessage()
                ));
            }
            GeneralMessages.debugMessage(Throwables.getStackTraceAsString(e));
        }
    }

}
