/*
 * Supplies localized text for the project commands through static calls backed by one private
 * instance. The instance is built once during class initialization, with a fixed bundle base name
 * and this class's own class loader. Each static method forwards a key to the matching inherited
 * implementation. The public constants are the keys, and callers pass them instead of string
 * literals so that a misspelled key fails at compile time. Every constant's value equals its name
 * except SQLclVersion_VERSION.
 */
package oracle.dbtools.extension.project.commands;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * These suppressions only silence the named PMD rules; they change nothing at compile time or at
 * run time.
 */
@SuppressWarnings({"PMD.RedundantFieldInitializer",
		"PMD.UnnecessaryFullyQualifiedName",
		"PMD.UnnecessaryConstructor",
		"PMD.AvoidUsingHardCodedIP",
		"PMD.EscapedEntities",
		"PMD.MethodArgumentCouldBeFinal",
		"PMD.UnusedPrivateField",
		"PMD.UseUtilityClass"})
public class ProjectMessages extends MessagesBase
{
    // Each key constant has to match an entry in the bundle's properties files; a renamed entry
    // will not be reported by the compiler.
    public final static String PROJECT_ERROR = "PROJECT_ERROR";
    // Unlike the other keys, this value uses a dot rather than an underscore, so the bundle entry
    // is SQLclVersion.VERSION.
    public final static String SQLclVersion_VERSION = "SQLclVersion.VERSION";
    public final static String PROJECTCONNECTION_AUTOCONNECT_CONNECTIONNAME = "PROJECTCONNECTION_AUTOCONNECT_CONNECTIONNAME";
    public final static String PROJECT_NOT_IDENTIFIED = "PROJECT_NOT_IDENTIFIED";
    public final static String RESTORED_CONNECTION = "RESTORED_CONNECTION";
    public final static String PROJECTCONNECTION_AUTOCONNECT_NOCONNECTIONNAME = "PROJECTCONNECTION_AUTOCONNECT_NOCONNECTIONNAME";
    public final static String PROJECTCONNECTION_CONNECTION_ERROR = "PROJECTCONNECTION_CONNECTION_ERROR";
    public final static String JSON_KEY_DOES_NOT_EXIST_EXCEPTION = "JSON_KEY_DOES_NOT_EXIST_EXCEPTION";
    public final static String CONFIG_NOT_FOUND = "CONFIG_NOT_FOUND";
    public final static String DETECTION_FAILED = "DETECTION_FAILED";
    public final static String PROJECT_CMD_NAME = "PROJECT_CMD_NAME";
    public final static String CONFIG_SETTING_DELETED = "CONFIG_SETTING_DELETED";
    public final static String PROJECT_ALREADY_EXIST_EXCEPTION = "PROJECT_ALREADY_EXIST_EXCEPTION";
    public final static String CONFIG_SETTING_UPDATED = "CONFIG_SETTING_UPDATED";
    public final static String PROJECT_CONNECT_ERROR = "PROJECT_CONNECT_ERROR";
    public final static String WORKING = "WORKING";
    public final static String CURRENT_CONNECTION = "CURRENT_CONNECTION";
    public final static String UNABLE_TO_CREATE_PROJECT_EXCEPTION = "UNABLE_TO_CREATE_PROJECT_EXCEPTION";
    public final static String PROJECT_INIT_GIT = "PROJECT_INIT_GIT";
    public final static String NESTED_PROJECT_EXCEPTION = "NESTED_PROJECT_EXCEPTION";
    public final static String EMIT_SUBSTITUTE_SCHEMAS_INCOMPATIBLE = "EMIT_SUBSTITUTE_SCHEMAS_INCOMPATIBLE";
    public final static String STORED_CONNECTION_FAILED = "STORED_CONNECTION_FAILED";
    public final static String ROLLBACK_INIT_ERROR = "ROLLBACK_INIT_ERROR";
    public final static String PROJECTCONNECTION_NOAUTOCONNECT_CONNECTIONNAME_SWITCH = "PROJECTCONNECTION_NOAUTOCONNECT_CONNECTIONNAME_SWITCH";
    public final static String INVALID_CONFIG_VALUE = "INVALID_CONFIG_VALUE";
    public final static String PROJECT_INIT_FAILED = "PROJECT_INIT_FAILED";
    public final static String CONNECT_USING_GIVEN_CONNECTION_FAILED = "CONNECT_USING_GIVEN_CONNECTION_FAILED";
    public final static String FILE_NOT_CREATED_EXCEPTION = "FILE_NOT_CREATED_EXCEPTION";
    public final static String PROJECT_EXPORT = "PROJECT_EXPORT";
    public final static String PROCESSING_ERROR = "PROCESSING_ERROR";
    public final static String STORED_CONNECTION = "STORED_CONNECTION";
    public final static String CANNOT_LIST_FILES_EXCEPTION = "CANNOT_LIST_FILES_EXCEPTION";
    public final static String PRINTING_SETTINGS_AS_TABLE_FAILED = "PRINTING_SETTINGS_AS_TABLE_FAILED";
    public final static String PROJECT_INIT = "PROJECT_INIT";
    public final static String FILE_ALREADY_EXISTS_EXCEPTION = "FILE_ALREADY_EXISTS_EXCEPTION";
    public final static String VERSIONS_EXCEPTION = "VERSIONS_EXCEPTION";
    public final static String PROJECTCONNECTION_NOAUTOCONNECT_CONNECTIONNAME = "PROJECTCONNECTION_NOAUTOCONNECT_CONNECTIONNAME";
    public final static String NO_CONNECTION = "NO_CONNECTION";
    public final static String NOT_DIRECTORY_EXCEPTION = "NOT_DIRECTORY_EXCEPTION";
    public final static String PROJECTCONNECTION_CURRENT_CONNECTION = "PROJECTCONNECTION_CURRENT_CONNECTION";
    public final static String PROJECT_SUCCESS = "PROJECT_SUCCESS";
    public final static String PROJECT_CREATED = "PROJECT_CREATED";
    public final static String NO_USER_SETTINGS = "NO_USER_SETTINGS";
    public final static String EMIT_SUBSTITUTE_SCHEMAS_COMPATIBLE = "EMIT_SUBSTITUTE_SCHEMAS_COMPATIBLE";
    public final static String CONNECT_USING_GIVEN_CONNECTION = "CONNECT_USING_GIVEN_CONNECTION";
    public final static String NOT_A_PROJECT_DIR_EXCEPTION = "NOT_A_PROJECT_DIR_EXCEPTION";
    public final static String PROJECT_PATH_BAD = "PROJECT_PATH_BAD";
    public final static String PROJECT_CMD_DESC = "PROJECT_CMD_DESC";
    public final static String PROJECTCONNECTION_AUTOCONNECT_CONNECTIONNAME_SWITCH = "PROJECTCONNECTION_AUTOCONNECT_CONNECTIONNAME_SWITCH";
    public final static String NOT_PROJECT_ERR = "NOT_PROJECT_ERR";
    public final static String ROLLBACK_INIT = "ROLLBACK_INIT";
    public final static String FILE_NOT_FOUND = "FILE_NOT_FOUND";
    public final static String NO_ROOT_FOR_CONFIG = "NO_ROOT_FOR_CONFIG";
    public final static String PROJECT_EXPORT_FAILED = "PROJECT_EXPORT_FAILED";
    public final static String PROJECT_VERSION = "PROJECT_VERSION";
    public final static String PROJECTCONNECTION_NOAUTOCONNECT_NOCONNECTIONNAME = "PROJECTCONNECTION_NOAUTOCONNECT_NOCONNECTIONNAME";
    public final static String WRONG_TYPE_CALLING_EXCEPTION_GET_SETTING = "WRONG_TYPE_CALLING_EXCEPTION_GET_SETTING";
    public final static String PROJECT_NAME_MISMATCH_EXCEPTION = "PROJECT_NAME_MISMATCH_EXCEPTION";
    public final static String CONTEXT_DOESNT_EXIST = "CONTEXT_DOESNT_EXIST";
    // This is the fully qualified base name; ResourceBundle looks it up through the class loader
    // passed in the constructor.
    private final static String BUNDLE_NAME = "oracle.dbtools.extension.project.commands.ProjectMessages";
    // BUNDLE_NAME is a constant variable and is inlined, so it is already set when this
    // initializer runs the constructor.
    private final static ProjectMessages INSTANCE = new ProjectMessages();
    // The private constructor keeps INSTANCE as the only object, and passing this class's loader
    // resolves bundles visible to this module rather than to the caller.
    private ProjectMessages() {
    	super(BUNDLE_NAME, ProjectMessages.class.getClassLoader());
    }
    
    // Returns the bundle held by the shared instance, for callers that need more than one key
    // lookup.
    public static ResourceBundle getBundle() {
        return INSTANCE.getResourceBundle();
    }
    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }
    
    // This is an alias for getString, with the same result for the same key.
    public static String get(String key) {
        return getString(key);
    }
    // The arguments are passed unchanged to the inherited formatImpl, which combines them with the
    // message found for the key.
    public static String format(String key, Object ... arguments) {
    	return INSTANCE.formatImpl(key, arguments);
    }
    
    // The key is resolved through the inherited getIntegerImpl, which returns an Integer object
    // rather than an int.
    public static Integer getInteger(String key) {
        return INSTANCE.getIntegerImpl(key);
    }
}
