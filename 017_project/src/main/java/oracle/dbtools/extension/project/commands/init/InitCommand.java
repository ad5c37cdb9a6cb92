/*
 * Initializes a new database project from the parsed init command options, reporting every outcome
 * through GeneralMessages rather than throwing. InitCommand.run resets and reloads the shared
 * static ProjectSettings maps, verifies the project name, and resolves the project root. It then
 * refuses to continue if that root already holds a project config or sits inside another project.
 * Otherwise it records schemas, name, connection, SQLcl version and, when a connection exists, an
 * APEX export type, then writes the user settings. With -package-init it also creates OPM metadata
 * through the single ServiceLoader-provided ProjectMetadataInitializer.
 */
package oracle.dbtools.extension.project.commands.init;

import com.google.common.base.Throwables;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.ServiceLoader;

import oracle.dbtools.common.utils.Version;
import oracle.dbtools.extension.apex.exceptions.AppNotInstalledException;
import oracle.dbtools.extension.apex.utility.ApexUtil;
import oracle.dbtools.extension.project.commands.Interfaces.CommandInterface;
import oracle.dbtools.extension.project.commands.ProjectMessages;
import oracle.dbtools.extension.project.commands.handler.ProjectOptions;
import oracle.dbtools.extension.project.commands.init.utils.InitUtils;
import oracle.dbtools.extension.project.core.config.ProjectConfig;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.extension.project.core.spi.ProjectMetadataInitializer;
import oracle.dbtools.extension.project.core.utils.NamedConnections;
import oracle.dbtools.extension.project.core.utils.ProjectFileUtils;
import oracle.dbtools.extension.project.core.utils.ProjectUtils;
import oracle.dbtools.extension.project.core.verify.VerifyEngine;
import oracle.dbtools.extension.project.core.verify.interfaces.VerifyServiceInterface;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public class InitCommand implements CommandInterface {
	/**
	 * Method used to execute the command
	 *
	 * @param conn          - connection
	 * @param ctx           - ScriptRunnerContext
	 * @param cmd           - ISQLCommand
	 * @param parsedCommand - parsed command with its options
     */
    @Override
    public void run(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand parsedCommand) {
		try {
			ProjectConfig.setupDebugVerbose(parsedCommand);
			//clear all settings before loading them again
			ProjectSettings.getSystemConfigMap().clear();
			// Both maps are static and shared, so clearing them keeps values from an earlier run
			// in the same session out of this project's settings.
			ProjectSettings.getUserConfigMap().clear();

			//load system settings
			ProjectSettings.loadSystemSettings();

			String projectName = (String) parsedCommand.getOptionValue(ProjectOptions.Options.NAME);
			LinkedList<String> schemas = (LinkedList<String>) parsedCommand.getOptionValue(ProjectOptions.Options.SCHEMAS);
			String directory = (String) parsedCommand.getOptionValue(ProjectOptions.Options.DIRECTORY);
			String connectionName = (String) parsedCommand.getOptionValue(ProjectOptions.Options.CONNECTION_NAME);
			boolean makeRoot = parsedCommand.isFlagSet(ProjectOptions.Options.MAKEROOT);
			boolean packageInit = parsedCommand.isFlagSet(ProjectOptions.Options.PACKAGE_INIT);
			boolean directorySpecified = directory != null && !directory.isEmpty();
			StringBuilder logSb = new StringBuilder();
			// A missing or blank name falls back to the session's current connection name, and to
			// an empty string when there is none, so the later settings update and message never
			// receive null.
			if (connectionName == null || connectionName.isEmpty() || connectionName.isBlank()) {
				String connName = NamedConnections.getCurrentConnectionName();
				connectionName = connName == null ? "" : connName;
			}

			//checks project name
			GeneralMessages.verboseMessage(InitMessages.get("PROJECT_VERIFY"));
			VerifyEngine engine = VerifyEngine.getInstance();
			HashMap<String, Object> params = new HashMap<>();
			params.put("projectName", projectName);
			params.put("singleSpaces", true);
			params.put("replaceWhitespace", true);
			engine.runService("VerifyProjectName", params);
			// Reads the first message the verification stored under the Init group's
			// verifyprojectname entry and prints it in verbose mode.
			String finalProjectNameMessage = ((VerifyServiceInterface.ServiceMessage) ((List<?>) engine.getGroupMessages("Init").get("verifyprojectname")).get(0)).getMessage();
			GeneralMessages.verboseMessage(finalProjectNameMessage);
			//create project structure here
			InitUtils utils = new InitUtils();
			Path root = utils.buildProjectRoot(projectName, directory, makeRoot);
			// Resolved before the existence checks so that a missing or duplicate OPM provider
			// throws early and ends in the PROJECT_INIT_FAILED message below.
			ProjectMetadataInitializer projectMetadataInitializer = packageInit ? opmMetadataInitializer() : null;

			String existingProject = ProjectFileUtils.findProjectRoot(root.toString());
			Path configPath = getConfigPath(root.toString());
			//check if the project exists in this directory or for nested projects
			if (Files.exists(configPath)) {
				// A config file directly in the root is checked first, so a re-init of the same
				// directory reports an existing project rather than a nested one.
				GeneralMessages.errorMessage(ProjectMessages.format("PROJECT_ALREADY_EXIST_EXCEPTION", existingProject, root));
				return;
			} else if (existingProject != null) {
				if (directorySpecified) {
					// Only when the user gave a directory are empty directories under the
					// requested root removed, walking up to the enclosing project.
					deleteEmptyDirs(existingProject, root);
				}
				GeneralMessages.errorMessage(ProjectMessages.format("NESTED_PROJECT_EXCEPTION", projectName, existingProject));
				return;
			}

			// Normalizes a missing schema list to empty, so the settings value and message below
			// print "[]" and "" instead of failing on null.
			if (schemas == null || schemas.isEmpty()) {
				schemas = new LinkedList<>();
			}

			// Refuses to overwrite an existing OPM metadata file; packageInit guarantees the
			// initializer is non-null here.
			if (packageInit && Files.exists(projectMetadataInitializer.metadataPath(root))) {
				GeneralMessages.errorMessage("OPM metadata file already exists: " + projectMetadataInitializer.metadataPath(root));
				return;
			}
			utils.checkDirectoriesAndFiles(root, schemas);

			//updates project settings
			ProjectSettings.updateValue("schemas", schemas.toString(), "ARRAY", root.toString());
			ProjectSettings.updateValue("project", projectName, "STRING", root.toString());
			ProjectSettings.updateValue("sqlcl.connectionName", connectionName, "STRING", root.toString());
			ProjectSettings.updateValue("sqlcl.version", ProjectConfig.getSqlclVersion(), "STRING", root.toString());

			//warn if the emit schema and substitute schema settings are incompatible
			if(!ProjectUtils.isEmitSchemaAndSubstituteSchemaCompatible()) {
				GeneralMessages.warnMessage(ProjectMessages.getString("EMIT_SUBSTITUTE_SCHEMAS_INCOMPATIBLE"));
			}
			
			//determine export type setting for APEX based on the installed APEX version
			if (conn != null) {
				LinkedList<String> exptype = new LinkedList<>();
				try {
					Version apexVersion = new Version(ApexUtil.getApexVersion(conn));
					// Example: an APEX version of 24.2 compares below 26.1 and gives
					// READABLE_YAML, while 26.1 or later gives APEXLANG.
					if (apexVersion.compareTo(new Version("26.1")) >= 0) {
						exptype.add("APEXLANG");
					} else {
						exptype.add("READABLE_YAML");
					}
				} catch (AppNotInstalledException e) {
					//apex is not installed. so default value is used.
					exptype.add("READABLE_YAML");
				}
				// APPLICATION_SOURCE is always appended, so the stored array is for example
				// "[READABLE_YAML, APPLICATION_SOURCE]".
				exptype.add("APPLICATION_SOURCE");
				ProjectSettings.updateValue("export.apex.exptype", exptype.toString(), "ARRAY", root.toString());
			}

			//write json into user settings
			ProjectSettings.writeUserSettings(root.toString());

			if (packageInit) {
				// Runs only after the user settings are written, so a failure here leaves the
				// config already on disk.
				Path metadataPath = projectMetadataInitializer.initialize(root);
				ctx.writeln("Created OPM metadata template: " + metadataPath);
			}

			// Brackets are stripped from the list text, so [HR, SALES] is printed as "HR, SALES".
			ctx.writeln(ProjectMessages.format("PROJECT_INIT",
					projectName,
					schemas.toString().replace("[", "").replace("]", ""),
					root,
					connectionName,
					root.getFileName()));

			GeneralMessages.successMessage(ProjectMessages.format("PROJECT_CREATED"));
		} catch (Exception e) {
			// Any failure from the steps above lands here, is shown by its localized message, and
			// logs the full stack trace only at debug level.
			GeneralMessages.errorMessage(ProjectMessages.format("PROJECT_INIT_FAILED", e.getLocalizedMessage()));
			GeneralMessages.debugMessage(Throwables.getStackTraceAsString(e));
		}
	}

	//removes empty directories from the provided path up to the existing project root
	private void deleteEmptyDirs(String existingProjectPath, Path providedProjectPath) {
		// Paths are compared as strings ignoring case. Example: with project /a and requested
		// /a/b/c, where c is empty and b holds only c, c is deleted, then b, then the loop stops
		// at /a.
		while (!providedProjectPath.toString().equalsIgnoreCase(existingProjectPath)) {
			File f = new File(providedProjectPath.toString());
			String[] fileList = f.list();
			if (f.isDirectory() && fileList != null && fileList.length == 0) {
				boolean deleted = f.delete();
				if (!deleted) {
					GeneralMessages.debugMessage("Failed to delete directory: " + f.getAbsolutePath());
				}
			} else {
				// Stops at the first non-empty directory or non-directory, so no content is ever
				// removed.
				break;
			}
			providedProjectPath = providedProjectPath.getParent();
		}
	}

	private Path getConfigPath(String root) {
		// Example: root /work/demo gives /work/demo/.dbtools/project.config.json.
		return Paths.get(root, ".dbtools", "project.config.json");
	}

	private ProjectMetadataInitializer opmMetadataInitializer() {
		List<ProjectMetadataInitializer> providers = ServiceLoader.load(ProjectMetadataInitializer.class)
				.stream()
				.map(ServiceLoader.Provider::get)
				.toList();
		// Requires exactly one provider on the class path; zero or several throw
		// IllegalStateException, which run reports as an init failure.
		if (providers.isEmpty()) {
			throw new IllegalStateException("The OPM extension is required for -package-init.");
		}
		if (providers.size() > 1) {
			throw new IllegalStateException("Expected exactly one OPM project metadata initializer, found " + providers.size() + ".");
		}
		return providers.get(0);
	}
}
