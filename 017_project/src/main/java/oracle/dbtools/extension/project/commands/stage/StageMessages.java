/*
 * Gives static access to one localized message bundle for the stage command code. The string
 * constants name the keys that callers look up. A single instance, built eagerly when the class
 * initializes, binds the bundle name to this class's loader through MessagesBase, and every static
 * accessor delegates to that shared instance. Callers pick a key, then call getString or get for
 * plain text, or format to fill in arguments.
 */
package oracle.dbtools.extension.project.commands.stage;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

public class StageMessages extends MessagesBase {
	/**
	 * Each constant's value is the bundle key itself and matches the constant name, except this
	 * version key, which is dotted. Callers in StageHelpers pass literal key strings, not these
	 * constants, so renaming a value here means updating those literals and the bundle entries
	 * too.
	 */
	public static final String SQLclVersion_VERSION = "SQLclVersion.VERSION";
	public static final String NO_CHANGES_TO_RELEASE = "NO_CHANGES_TO_RELEASE";
	public static final String INVALID_SCHEMAS = "INVALID_SCHEMAS";
	public static final String STAGE_TOBECOMMITED = "STAGE_TOBECOMMITED";
	public static final String RDBMS_MANAGED_OBJECTS_EXCEPTION = "RDBMS_MANAGED_OBJECTS_EXCEPTION";
	public static final String INVALID_HASH_REC = "INVALID_HASH_REC";
	public static final String CAN_NOT_DIFF_DOMAIN = "CAN_NOT_DIFF_DOMAIN";
	public static final String CAN_NOT_RUN_SQL_QUERY = "CAN_NOT_RUN_SQL_QUERY";
	public static final String NO_CHANGE_HANDLER = "NO_CHANGE_HANDLER";
	public static final String DIFF_PROCESS = "DIFF_PROCESS";
	/**
	 * isCorrectInstallFile formats this key with the current stage.generatedFormat setting when
	 * the format is neither LIQUIBASE nor SQL.
	 */
	public static final String INVALID_STAGE_FORMAT = "INVALID_STAGE_FORMAT";
	public static final String BAD_CHANGELOG_ROW = "BAD_CHANGELOG_ROW";
	public static final String NO_SCHEMAS_COMPILE_INVALID = "NO_SCHEMAS_COMPILE_INVALID";
	public static final String BAD_SOFTOBJECT_TYPE = "BAD_SOFTOBJECT_TYPE";
	public static final String DROP_RECREATE_WARN = "DROP_RECREATE_WARN";
	public static final String MASTER_BRANCH = "MASTER_BRANCH";
	public static final String STAGE_UNCOMMITED = "STAGE_UNCOMMITED";
	public static final String APEX_INSTALL_FILE_EDITED = "APEX_INSTALL_FILE_EDITED";
	public static final String TRACK_CHANGES_SIZE = "TRACK_CHANGES_SIZE";
	public static final String ADD_CUSTOM_COMMAND = "ADD_CUSTOM_COMMAND";
	public static final String UPDATED_HASH = "UPDATED_HASH";
	public static final String PROCESSING_FAILED = "PROCESSING_FAILED";
	public static final String UNABLE_TO_PROCESS_FILE = "UNABLE_TO_PROCESS_FILE";
	public static final String DROP_LOG_DETAILS = "DROP_LOG_DETAILS";
	public static final String CUSTOM_FILE_CREATED = "CUSTOM_FILE_CREATED";
	public static final String STATUS_WORKING = "STATUS_WORKING";
	public static final String CURRENT_BRANCH = "CURRENT_BRANCH";
	public static final String CAN_NOT_GET_ALTER_DDL = "CAN_NOT_GET_ALTER_DDL";
	public static final String FAILED_CREATE_CUSTOM_FILE = "FAILED_CREATE_CUSTOM_FILE";
	public static final String TYPE_NOT_FOUND = "TYPE_NOT_FOUND";
	public static final String PREVENT_DEPENDENT_DROPS_WARN = "PREVENT_DEPENDENT_DROPS_WARN";
	public static final String FALSE_GIT_POSITIVE = "FALSE_GIT_POSITIVE";
	public static final String MASTER_FILE_RDBMS_OBJECTS = "MASTER_FILE_RDBMS_OBJECTS";
	public static final String TEMPLATE_NOT_FOUND = "TEMPLATE_NOT_FOUND";
	public static final String STAGE_SUCCESS = "STAGE_SUCCESS";
	public static final String WORKING_BRANCH = "WORKING_BRANCH";
	public static final String DIFF_HEADER = "DIFF_HEADER";
	public static final String DROP_CHANGES = "DROP_CHANGES";
	public static final String BAD_STAGE_XML = "BAD_STAGE_XML";
	public static final String ADD_CUSTOM_FILE_EXISTS = "ADD_CUSTOM_FILE_EXISTS";
	public static final String NULL_CONNECTION = "NULL_CONNECTION";
	public static final String STAGE_PROCESS_ERROR = "STAGE_PROCESS_ERROR";
	public static final String NULL_BRANCH_NAME = "NULL_BRANCH_NAME";
	public static final String FAILED_TO_WRITE_CHANGELOG = "FAILED_TO_WRITE_CHANGELOG";
	public static final String STAGE_RUN_END_MESSAGE = "STAGE_RUN_END_MESSAGE";
	public static final String STATUS_UNTRACKED = "STATUS_UNTRACKED";
	public static final String INVALID_HASH = "INVALID_HASH";
	/**
	 * getGitBranch and getGitRootPath fetch this key through get when no Git repository is found
	 * from the project root.
	 */
	public static final String GIT_NOT_FOUND = "GIT_NOT_FOUND";
	public static final String INVALID_CUSTOM_FILE_LEVEL = "INVALID_CUSTOM_FILE_LEVEL";
	public static final String INVALID_ADD_CUSTOM = "INVALID_ADD_CUSTOM";
	public static final String BAD_SOURCE_PATH = "BAD_SOURCE_PATH";
	public static final String BAD_SRC_FILES = "BAD_SRC_FILES";
	public static final String INVALID_CHANGELOG_DATA = "INVALID_CHANGELOG_DATA";
	public static final String PROCESS_SUCCESS = "PROCESS_SUCCESS";
	public static final String BRANCH_NOT_FOUND = "BRANCH_NOT_FOUND";
	/**
	 * getConnection reads this key with getString when ProjectUtils returns a null connection.
	 */
	public static final String BAD_CONNECTION = "BAD_CONNECTION";
	public static final String ORPHAN_CHANGELOG_ROW = "ORPHAN_CHANGELOG_ROW";
	public static final String RELEASE_EXISTS = "RELEASE_EXISTS";
	public static final String NULL_GIT_REF = "NULL_GIT_REF";
	public static final String CHANGES_NOT_FOUND = "CHANGES_NOT_FOUND";
	public static final String NO_OBJECT_TYPE = "NO_OBJECT_TYPE";
	public static final String DIRECTORY_ERROR = "DIRECTORY_ERROR";
	public static final String STAGE_RUN_BEGIN_MESSAGE = "STAGE_RUN_BEGIN_MESSAGE";
	public static final String UNSORTED_ROWS = "UNSORTED_ROWS";
	public static final String BAD_DIFF_PROCESS = "BAD_DIFF_PROCESS";
	public static final String NO_DEFAULT_GIT = "NO_DEFAULT_GIT";
	public static final String TEMPLATE_FAILED = "TEMPLATE_FAILED";
	public static final String BAD_CHANGELOG_INFO = "BAD_CHANGELOG_INFO";
	public static final String INVALID_INSTALL_FILE = "INVALID_INSTALL_FILE";
	/**
	 * isSqlStage(true) formats this key with two arguments, the unrecognized format value and the
	 * setting name stage.generatedFormat.
	 */
	public static final String INVALID_OUTPUT_TYPE = "INVALID_OUTPUT_TYPE";
	public static final String INIT_ERROR = "INIT_ERROR";
	public static final String STAGE_NOTSTAGED = "STAGE_NOTSTAGED";
	public static final String FILTER_INCLUDE = "FILTER_INCLUDE";
	public static final String BAD_OBJECT_ISOLATION_VALUE = "BAD_OBJECT_ISOLATION_VALUE";
	public static final String PROTECTED_BRANCH = "PROTECTED_BRANCH";
	public static final String NO_SCHEMA = "NO_SCHEMA";
	public static final String BAD_EXCLUDE_OBJECTS = "BAD_EXCLUDE_OBJECTS";
	public static final String INVALID_CONFIG = "INVALID_CONFIG";
	public static final String NO_BRANCH = "NO_BRANCH";
	public static final String MATERIALIZED_VIEWS_LOG_EXCEPTION = "MATERIALIZED_VIEWS_LOG_EXCEPTION";
	public static final String INVALID_CHANGETYPE = "INVALID_CHANGETYPE";
	public static final String STAGE_UNTRACKED = "STAGE_UNTRACKED";
	public static final String STATUS_STAGED = "STATUS_STAGED";
	public static final String BAD_RELEASE_CHANGELOG = "BAD_RELEASE_CHANGELOG";
	public static final String REMOVE_CODE_CLOG_MESSAGE = "REMOVE_CODE_CLOG_MESSAGE";
	public static final String NO_OBJECT_NAME = "NO_OBJECT_NAME";
	public static final String FILTER_EXCLUDE = "FILTER_EXCLUDE";
	public static final String STAGE_UNADDED = "STAGE_UNADDED";
	public static final String BAD_STAGE_SQL = "BAD_STAGE_SQL";
	public static final String NO_DEFAULT_GIT_BRANCH = "NO_DEFAULT_GIT_BRANCH";
  /**
   * debugMessageWithPrettySxmlFormat formats this key, spelled as it stands, with three arguments:
   * the pretty-printed branch SXML, the master SXML and the alter DDL.
   */
  public static final String CAN_NOT_GET_ALTER_DDL_DBEUG = "CAN_NOT_GET_ALTER_DDL_DBEUG";
  public static final String CANT_FORMAT_SQL = "CANT_FORMAT_SQL";
	public static final String CHANGELOG_ERROR = "CHANGELOG_ERROR";

	/**
	 * The constructor repeats this bundle name as a literal instead of using the constant, so the
	 * two must be changed together.
	 */
	private static final String BUNDLE_NAME = "oracle.dbtools.extension.project.commands.stage.StageMessages";
	/**
	 * This is built once in the static block, and all lookups share it.
	 */
	private static final StageMessages INSTANCE;

	static {
		INSTANCE = new StageMessages();
	}

	/**
	 * Being private, this constructor keeps INSTANCE the only object, and the class loader that
	 * loaded StageMessages is used to find the bundle.
	 */
	private StageMessages() {
		super("oracle.dbtools.extension.project.commands.stage.StageMessages", StageMessages.class.getClassLoader());
	}

	/**
	 * Exposes the underlying ResourceBundle for callers that need the raw bundle rather than a
	 * single message.
	 */
	public static ResourceBundle getBundle() {
		return INSTANCE.getResourceBundle();
	}

	public static String getString(String aKey) {
		return INSTANCE.getStringImpl(aKey);
	}
	
	/**
	 * Same as getString, so both names return identical text for the same key.
	 */
	public static String get(String aKey) {
		return getString(aKey);	
	}

	/**
	 * Uses the key's pattern with the given arguments in order. For example,
	 * format(INVALID_OUTPUT_TYPE, "XML", "stage.generatedFormat") fills the first two
	 * placeholders.
	 */
	public static String format(String aKey, Object... arguments) {
		return INSTANCE.formatImpl(aKey, arguments);
	}

	/**
	 * Reads the key's value as an Integer through MessagesBase.
	 */
	public static Integer getInteger(String aKey) {
		return INSTANCE.getIntegerImpl(aKey);
	}
}
