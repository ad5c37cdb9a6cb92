/*
 * Holds the naming constants for a project tree, meaning folder and file names under the project
 * root and classpath locations of templates, plus one static ScriptRunnerContext that the static
 * helpers share. That context is taken from ScriptRunnerContext.getCurrentContext() when the class
 * loads and can be swapped with setScriptRunnerContext. The working directory comes from the
 * context, ProjectFileUtils turns it into the project root, and the root gives the project name.
 * setupDebugVerbose must run before isDebug or isVerbose can report anything but false, and
 * checkVersion compares the settings' required SQLcl version with the one the context reports.
 */
package oracle.dbtools.extension.project.core.config;

import java.io.File;
import java.nio.file.Path;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.common.utils.Version;
import oracle.dbtools.extension.project.commands.ProjectMessages;
import oracle.dbtools.extension.project.commands.handler.ProjectOptions;
import oracle.dbtools.extension.project.commands.verify.VerifyMessages;
import oracle.dbtools.extension.project.core.exceptions.ProjectNotIdentifiedException;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.extension.project.core.utils.ProjectFileUtils;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

/**
 * This class holds static references for most known file locations within a
 * project context.
 */

public class ProjectConfig {
	
	/**
	 * The private constructor prevents instances, since every member is static.
	 */
	private ProjectConfig() {};
	
	// Constants for critical naming for Projects
	
	// Folder naming
	public final static String PROJECT_CONFIG_FOLDER_NAME = ".dbtools";	// dot dir under root for internal use
	public final static String FILTERS_FOLDER_NAME = "filters";
	public final static String CONFIG_FOLDER_NAME = "config";
	public final static String VSCODE_FOLDER_NAME = ".vscode";	 //root\.vscode

	// Classpath resource paths for templates
	public final static String PROJECT_README_RESOURCE_PATH = "oracle/dbtools/extension/project/commands/init/templates/ProjectReadme.md.tmpl";
	/**
	 * These template locations are classpath resource names, so they use forward slashes on every
	 * platform, unlike PROJECT_CONFIG_REL_FILE_PATH, which is built with File.separator.
	 */
	public final static String GIT_IGNORE_PATH = "oracle/dbtools/extension/project/commands/init/templates/gitIgnore.tmpl";
	public final static String DEFAULT_PROPERTIES_LIQUIBASE_PATH = "oracle/dbtools/extension/project/commands/init/templates/defaultPropertiesLiquibase.tmpl";
	public final static String DEFAULT_PROPERTIES_SQL_PATH = "oracle/dbtools/extension/project/commands/init/templates/defaultPropertiesSql.tmpl";
	public final static String UNDEFINE_DEFAULT_PROPERTIES_SQL_PATH = "oracle/dbtools/extension/project/commands/init/templates/undefineDefaultPropertiesSql.tmpl";

	public final static String APEX_REL_FOLDER_NAME = "apex";
	public final static String ORDS_REL_FOLDER_NAME = "ords";
	public final static String APEX_CHANGELOG_NAME = "apex.changelog.xml";
	public final static String ORDS_CHANGELOG_NAME = "ords.changelog.xml";
	public final static String APEX_CHANGELOG_RESOURCE_PATH = "oracle/dbtools/extension/project/commands/stage/templates/xml/apex.changelog.tmpl";
	public final static String ORDS_CHANGELOG_RESOURCE_PATH = "oracle/dbtools/extension/project/commands/stage/templates/xml/ords.changelog.tmpl";

	// **************************************************************
	// Source, Dist and Release Folder Stuff
	// **************************************************************
	public static final String SOURCE_FOLDER_NAME = "src";
	/**
	 * APEX_FOLDER_NAME and APEX_SRC_FOLDER_NAME hold the same text, so a rename has to change both
	 * to keep them in step.
	 */
	public static final String APEX_FOLDER_NAME = "apex_apps";
	public static final String DATABASE_FOLDER_NAME = "database";
	public static final String APEX_SRC_FOLDER_NAME = "apex_apps";
	public static final String DIST_FOLDER_NAME = "dist";
	public static final String ENV_FOLDER_NAME = "env";
	public static final String ARTIFACT_FOLDER_NAME = "artifact";
	public static final String UTIL_FOLDER_NAME = "utils";
	public static final String INSTALL_FILE_NAME = "install.sql";
	public static final String PRECHECK_SCRIPT_NAME = "prechecks.sql";
	public static final String COMPILE_INVALID_SCRIPT_NAME = "recompile.sql";
	public static final String RELEASE_FOLDER_NAME = "releases";
	public static final String RELEASE_CHANGELOG_NAME = "release.changelog.xml";
	/**
	 * The two next-release templates share one file name and differ only in their xml or sql
	 * folder; the install templates that follow use the same pairing.
	 */
	public static final String NEXT_RELEASE_CHANGELOG_RESOURCE_PATH = "oracle/dbtools/extension/project/commands/stage/templates/xml/release.changelog.tmpl";
	public static final String NEXT_RELEASE_CHANGELOG_SQL_RESOURCE_PATH = "oracle/dbtools/extension/project/commands/stage/templates/sql/release.changelog.tmpl";
	public static final String MAIN_CHANGELOG_NAME = "main.changelog.xml";
	public static final String MAIN_CHANGELOG_RESOURCE_PATH = "oracle/dbtools/extension/project/commands/stage/templates/xml/main.changelog.tmpl";
	public static final String NEXT_FOLDER_NAME = "next";
	public static final String INSTALL_SQL_RESOURCE_PATH = "oracle/dbtools/extension/project/commands/stage/templates/sql/install_sql.tmpl";
	public static final String INSTALL_XML_RESOURCE_PATH = "oracle/dbtools/extension/project/commands/stage/templates/xml/install_sql.tmpl";

	// **************************************************************
	// Stage Folder Stuff
	// **************************************************************

	public static final String STAGE_FOLDER_NAME =  "changes";
	public static final String STAGE_CHANGELOG_NAME = "stage.changelog.xml";
	public static final String STAGE_CHANGELOG_RESOURCE_PATH = "oracle/dbtools/extension/project/commands/stage/templates/xml/stage.changelog.tmpl";

	// **************************************************************
	// Code Folder Stuff
	// **************************************************************
	public final static String CODE_FOLDER_NAME =  "code";
	public final static String CUSTOM_FOLDER_NAME =  "_custom";
	public final static String CUSTOM_CHANGE_RESOURCE_PATH = "oracle/dbtools/extension/project/commands/stage/templates/xml/add_custom_sql.tmpl";
	
	// **************************************************************
	// Next Release Folder Stuff
	// **************************************************************
		public final static String NEXT_CODE_FOLDER_NAME =  "code";
		/**
		 * NEXT_CODE_FOLDER_NAME carries the same value as CODE_FOLDER_NAME, so code folders under
		 * the stage and next-release trees are both named code.
		 */
		public final static String NEXT_CODE_CHANGELOG_NAME = "code.changelog.xml";
		public static final String NEXT_CODE_CHANGELOG_RESOURCE_PATH = "oracle/dbtools/extension/project/commands/stage/templates/xml/code.changelog.tmpl";
    	public static final String INSTALL_RELEASES_FILE_NAME = "install_releases.sql";

	// **************************************************************
	// Verify Commands specific Config Stuff
	// **************************************************************
    public final static String DEFAULT_GIT_BRANCH = "git.defaultBranch";
    /**
     * setupDebugVerbose writes this key and PROJECT_VERBOSE_PROPERTY as Booleans, and isDebug and
     * isVerbose read them back.
     */
    public final static String PROJECT_DEBUG_PROPERTY = "project.debug";  // Stored in context as session properties
    public final static String PROJECT_VERBOSE_PROPERTY = "project.verbose"; // Stored in context as session properties

	public static final String COMPILE_INVALID_SCRIPT_PATH = "oracle/dbtools/extension/project/commands/stage/templates/sql/compile-invalid.sql.tmpl";
	public static final String PRECHECK_SCRIPT_PATH = "oracle/dbtools/extension/project/commands/stage/templates/sql/pre-checks.sql.tmpl";   

	public final static String PROJECT_DEFAULT_SETTINGS = "oracle/dbtools/extension/project/commands/init/templates/projectDefaultSettings.json";   

	/**
	 * Joined with PROJECT_CONFIG_FOLDER_NAME into PROJECT_CONFIG_REL_FILE_PATH, this gives
	 * .dbtools/project.config.json on Unix-like systems and a backslash-separated path on Windows.
	 */
	public static final String PROJECT_CONFIG_FILE_NAME = "project.config.json";
	public static final String PROJECT_SQL_FORMAT_NAME = "project.sqlformat.xml";
	public static final String GITIGNORE_FILE_NAME = ".gitignore";	
	public static final String DEFAULT_PROPERTIES_LIQUIBASE_FILE_NAME = "default.properties";
	public static final String DEFAULT_PROPERTIES_SQL_FILE_NAME = "defaultProperties.sql";	
	public static final String UNDEFINE_DEFAULT_PROPERTIES_SQL_FILE_NAME = "undefineDefaultProperties.sql";
	public static final String README_FILE_NAME = "README.md";
    
    // Save Stage Objects Specific Extras
    public static final String RESET_ENV_FILE_NAME = "reset_environment.sql";

    // Config File
    public static final String PROJECT_CONFIG_REL_FILE_PATH = PROJECT_CONFIG_FOLDER_NAME + File.separator + PROJECT_CONFIG_FILE_NAME ;

    // GUID
    public static final String GUID_FILE_NAME = "GUID";

    // Export format and filter resources
    public static final String SQL_FORMAT_RESOURCE_PATH = "export/format/project.sqlformat.xml";
    /**
     * INTERNAL_FILTERS_RESOURCE_PATH equals FILTERS_FOLDER followed by INTERNAL_FILTERS_FILE_NAME
     * but is spelled out in full, so changing either part means changing it as well.
     */
    public static final String INTERNAL_FILTERS_FILE_NAME = "internal.fixed.filters";
    public static final String FILTERS_FOLDER = "export/filters/";
    public static final String INTERNAL_FILTERS_RESOURCE_PATH = "export/filters/internal.fixed.filters";
    
    // **************************************************************
    // Script runner context
    // **************************************************************
    public static ScriptRunnerContext ctx = ScriptRunnerContext.getCurrentContext();  // can be replaced via setScriptRunnerContext
    
	
    
	// requires the context to be set
	public static String getSqlclVersion() {
		  // A missing context fails at once with a RuntimeException carrying CONTEXT_DOESNT_EXIST
		  // instead of a NullPointerException. The canonical command-line version string returned
		  // here is what checkVersion compares against.
		  if (ctx == null) {
			  // if we get here then the calling tool has forgotten to set the context
			  throw new RuntimeException("CONTEXT_DOESNT_EXIST");
		  }
		  return ctx.getCmdlineVersion().toCanonicalString();
	}
	
	/**
	 * Returns the last element of the project root path, so a root of /work/demo gives demo, or
	 * null outside a project. The root is looked up twice, once for the null test and once for the
	 * name.
	 */
	public static String getCurrentWorkingProjectName( ) {
		if (getCurrentWorkingProjectRoot() == null) {
			// if we are not currently inside a project then return null
			return null;
		}
		return new File(String.valueOf(getCurrentWorkingProjectRoot())).getName();
	}
	

	/**
	 * Resolves from getCWD, so it throws the CONTEXT_DOESNT_EXIST RuntimeException when ctx is
	 * null. A null result means ProjectFileUtils found no project for that directory, which
	 * getCurrentWorkingProjectName and isNotProjectFolder both treat as "not in a project".
	 */
	public static Path getCurrentWorkingProjectRoot()  {
		return ProjectFileUtils.getCurrentWorkingProjectRoot(getCWD());
	}
	
	// requires the context to be set
	public static String getCWD() {
		  // This is the same guard as in getSqlclVersion, and every project-root lookup passes
		  // through it.
		  if (ctx == null) {
			  // if we get here then the calling tool has forgotten to set the context
			  throw new RuntimeException("CONTEXT_DOESNT_EXIST");
		  }
		  return oracle.dbtools.common.utils.FileUtils.getCWD(ctx);
		}
	
	/**
	 * Replaces the context captured at class load. Every later static call, including the debug
	 * and verbose flags, uses the new one, and passing null makes getCWD and getSqlclVersion
	 * throw.
	 */
	public static void setScriptRunnerContext(ScriptRunnerContext context) {
		ctx = context;
	}
	
	public static ScriptRunnerContext getCurrentContext() {
		return ctx;
	}

	/**
	 * Each flag lookup is wrapped on its own, so a failure on one leaves that flag false without
	 * losing the other. When a context exists, both values are written, so a command that sets
	 * neither flag resets any earlier true values to false.
	 */
	public static void setupDebugVerbose(oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand command) {
		boolean debug = false;
		boolean verbose = false;;
		try {
			debug = command.isFlagSet(ProjectOptions.Options.DEBUG);
		} catch (Exception e) {}
		try {
			verbose = command.isFlagSet(ProjectOptions.Options.VERBOSE);
		} catch (Exception e) {}
		// With no context nothing is stored, and isDebug and isVerbose then fall back to false.
		if (ctx != null) {
			ctx.putProperty(PROJECT_DEBUG_PROPERTY, debug);
			ctx.putProperty(PROJECT_VERBOSE_PROPERTY, verbose);

		}
	}

	/**
	 * Returns false when ctx is null, when the property was never set (unboxing null throws), or
	 * when it holds a non-Boolean. All of these exceptions are swallowed, so callers never see a
	 * failure.
	 */
	public static boolean isDebug() {
		try {
			return (boolean)ctx.getProperty(PROJECT_DEBUG_PROPERTY);
		} catch (Exception e) {
		}
		return false;
	}
	
	/**
	 * Follows the same fallback rules as isDebug, applied to PROJECT_VERBOSE_PROPERTY.
	 */
	public static boolean isVerbose() {
		try {
			return (boolean)ctx.getProperty(PROJECT_VERBOSE_PROPERTY);
		} catch (Exception e) {
		}
		return false;
	}

	/**
	 * Never returns true. It returns false inside a project and otherwise throws
	 * ProjectNotIdentifiedException with the PROJECT_NOT_IDENTIFIED message, so callers use it as
	 * a guard before project work.
	 */
	public static boolean isNotProjectFolder() throws ProjectNotIdentifiedException {
		if (getCurrentWorkingProjectRoot() == null) {
			throw new ProjectNotIdentifiedException(ProjectMessages.get("PROJECT_NOT_IDENTIFIED"));
		} else {
			return false;
		}
	}

	/**
	 * Checks the running version against the sqlcl.version setting. getSqlclVersion runs before
	 * the requirement is examined, so a null context throws even when no version is required.
	 */
	public static void checkVersion() throws Exception {
		String errorMessage = "";
		String requiredSqlclVersionString = ProjectSettings.getSettingAsString("sqlcl.version");
		String actualSqlclVersionString = getSqlclVersion();
		// An unset or empty requirement skips the check. Otherwise the two strings must match
		// exactly, with no range or prefix matching.
		if ((requiredSqlclVersionString != null) && (!requiredSqlclVersionString.equals("")) && (!requiredSqlclVersionString.equals(actualSqlclVersionString))) {
			errorMessage = "SQLcl " + VerifyMessages.format("BAD_VERSION", requiredSqlclVersionString, actualSqlclVersionString);			
			Version requiredSqlclVersion = new Version(requiredSqlclVersionString);
			Version actualSqlclVersion = new Version(actualSqlclVersionString);
			// The helper text naming the running version is added only when the required Version
			// compares lower than the actual one; a required version above the running one gets
			// only the BAD_VERSION message.
			if (requiredSqlclVersion.compareTo(actualSqlclVersion) < 0) {
				errorMessage = errorMessage + "\n" + VerifyMessages.format("BAD_VERSION_HELPER",actualSqlclVersionString);
			}
			// The failure is a plain checked Exception whose message is the composed text,
			// prefixed with "SQLcl ".
			throw new Exception(errorMessage);
		}		
	}


}
