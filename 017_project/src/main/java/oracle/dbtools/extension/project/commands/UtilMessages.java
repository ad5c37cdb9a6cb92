/*
 * Gives static, localized lookup of the messages named by its key constants, following the same
 * pattern as the project messages class. A single private instance is created during class
 * initialization with this class's bundle base name and class loader. Each static method forwards
 * to the matching inherited implementation.
 */
package oracle.dbtools.extension.project.commands;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

@SuppressWarnings({"PMD.RedundantFieldInitializer",
		"PMD.UnnecessaryFullyQualifiedName",
		"PMD.UnnecessaryConstructor",
		"PMD.AvoidUsingHardCodedIP",
		"PMD.EscapedEntities",
		"PMD.MethodArgumentCouldBeFinal",
		"PMD.UnusedPrivateField",
		"PMD.UseUtilityClass"})
public class UtilMessages extends MessagesBase
{
    // Each constant's value equals its name and must exist as an entry in the properties files
    // under BUNDLE_NAME.
    public final static String SORT_CHANGELOG_MESSAGE = "SORT_CHANGELOG_MESSAGE";
    public final static String FILE_CREATE_ERROR = "FILE_CREATE_ERROR";
    public final static String CREATE_DIR_MESSAGE = "CREATE_DIR_MESSAGE";
    public final static String UPDATE_CHANGELOG_MESSAGE = "UPDATE_CHANGELOG_MESSAGE";
    public final static String CREATE_DROP_LOG_MESSAGE = "CREATE_DROP_LOG_MESSAGE";
    public final static String REMOVE_FILE_MESSAGE = "REMOVE_FILE_MESSAGE";
    public final static String EXCLUDE_FILE_MESSAGE = "EXCLUDE_FILE_MESSAGE";
    public final static String MOVE_FILE_MESSAGE = "MOVE_FILE_MESSAGE";
    public final static String CREATE_CHANGELOG_MESSAGE = "CREATE_CHANGELOG_MESSAGE";
    public final static String SKIP_FILE_MESSAGE = "SKIP_FILE_MESSAGE";
    public final static String MOVE_FOLDER_MESSAGE = "MOVE_FOLDER_MESSAGE";
    public final static String UPDATE_FILE_MESSAGE = "UPDATE_FILE_MESSAGE";
    public final static String SKIP_CHANGELOG_MESSAGE = "SKIP_CHANGELOG_MESSAGE";
    public final static String CREATE_FILE_MESSAGE = "CREATE_FILE_MESSAGE";
    private final static String BUNDLE_NAME = "oracle.dbtools.extension.project.commands.UtilMessages";
    // Because BUNDLE_NAME is an inlined constant, it is never unset when this initializer builds
    // the only instance.
    private final static UtilMessages INSTANCE = new UtilMessages();
    private UtilMessages() {
    	super(BUNDLE_NAME, UtilMessages.class.getClassLoader());
    }
    
    public static ResourceBundle getBundle() {
        return INSTANCE.getResourceBundle();
    }
    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }
    
    public static String get(String key) {
        return getString(key);
    }
    // The arguments are passed unchanged to the inherited formatImpl together with the key.
    public static String format(String key, Object ... arguments) {
    	return INSTANCE.formatImpl(key, arguments);
    }
    
    public static Integer getInteger(String key) {
        return INSTANCE.getIntegerImpl(key);
    }
}
