/*
 * Gives the skills commands their localized text: string constants name the keys, and static
 * methods look them up or format them through one shared instance of this class built on
 * MessagesBase. The bundle base name and this class's loader are fixed when the class initializes,
 * so callers need no setup before calling any method. Callers may pass either a constant or the
 * same literal text, since each constant's value is the key itself.
 */
package oracle.dbtools.extension.skills.commands;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

public class SkillsMessages extends MessagesBase {
	/**
	 * Each constant's value is the exact bundle key. Other code in this package also passes some
	 * of these keys as literal strings, such as SKILLS_SYNC_LOG_WRITE_FAILED in SkillsSyncLog, so
	 * changing a value here without changing those literals would split the two lookups apart.
	 */
	public static final String SQLclVersion_VERSION = "SQLclVersion.VERSION";
	public static final String SKILLS_INSTALL_COPY_ENTRY_FAILED = "SKILLS_INSTALL_COPY_ENTRY_FAILED";
	public static final String SKILLS_SYNC_INSTALL_REQUESTED = "SKILLS_SYNC_INSTALL_REQUESTED";
	public static final String SKILLS_SYNC_LOG_FILE = "SKILLS_SYNC_LOG_FILE";
	public static final String SKILLS_SYNC_INSTALL_DETECTED = "SKILLS_SYNC_INSTALL_DETECTED";
	public static final String SKILLS_DEBUG_HANDLING_COMMAND = "SKILLS_DEBUG_HANDLING_COMMAND";
	public static final String SKILLS_COMMAND_DESCRIPTION = "SKILLS_COMMAND_DESCRIPTION";
	public static final String SKILLS_INSTALL_CREATE_AGENT_DIR_FAILED = "SKILLS_INSTALL_CREATE_AGENT_DIR_FAILED";
	public static final String SKILLS_SYNC_LOG_CLOSE_FAILED = "SKILLS_SYNC_LOG_CLOSE_FAILED";
	public static final String SKILLS_LIST_FAILED = "SKILLS_LIST_FAILED";
	public static final String SKILLS_SYNC_REGISTRY = "SKILLS_SYNC_REGISTRY";
	public static final String SKILLS_LIST_SYNC_HINT = "SKILLS_LIST_SYNC_HINT";
	public static final String SKILLS_SYNC_LOG_CREATE_FAILED = "SKILLS_SYNC_LOG_CREATE_FAILED";
	public static final String SKILLS_SYNC_LOG_SECTION_FAILURE = "SKILLS_SYNC_LOG_SECTION_FAILURE";
	public static final String SKILLS_REPOSITORY_CHECK_UPDATES_FAILED = "SKILLS_REPOSITORY_CHECK_UPDATES_FAILED";
	public static final String SKILLS_LIST_UPDATE_AVAILABLE = "SKILLS_LIST_UPDATE_AVAILABLE";
	public static final String SKILLS_REPOSITORY_CLONE_FAILED = "SKILLS_REPOSITORY_CLONE_FAILED";
	public static final String SKILLS_REPOSITORY_INSPECT_PATH_FAILED = "SKILLS_REPOSITORY_INSPECT_PATH_FAILED";
	public static final String SKILLS_SYNC_LOG_HEADER = "SKILLS_SYNC_LOG_HEADER";
	public static final String SKILLS_SYNC_LOG_SECTION_COMPLETION = "SKILLS_SYNC_LOG_SECTION_COMPLETION";
	public static final String SKILLS_SYNC_INSTALL_CONFLICTS = "SKILLS_SYNC_INSTALL_CONFLICTS";
	public static final String SKILLS_SYNC_LOG_SECTION_REPOSITORY_SYNC = "SKILLS_SYNC_LOG_SECTION_REPOSITORY_SYNC";
	public static final String SKILLS_SYNC_LOG_WRITE_FAILED = "SKILLS_SYNC_LOG_WRITE_FAILED";
	public static final String SKILLS_REPOSITORY_MISSING_URL = "SKILLS_REPOSITORY_MISSING_URL";
	public static final String SKILLS_LIST_REPOSITORY = "SKILLS_LIST_REPOSITORY";
	public static final String SKILLS_SYNC_LOG_SECTION_REPOSITORY_CONFIGURATION = "SKILLS_SYNC_LOG_SECTION_REPOSITORY_CONFIGURATION";
	public static final String SKILLS_REGISTRY_INIT_FAILED = "SKILLS_REGISTRY_INIT_FAILED";
	public static final String SKILLS_REGISTRY_READ_FAILED = "SKILLS_REGISTRY_READ_FAILED";
	public static final String SKILLS_REPOSITORY_LIST_FAILED = "SKILLS_REPOSITORY_LIST_FAILED";
	public static final String SKILLS_SYNC_LOG_FAILED = "SKILLS_SYNC_LOG_FAILED";
	public static final String SKILLS_LIST_UPDATE_CHECK_FAILED = "SKILLS_LIST_UPDATE_CHECK_FAILED";
	public static final String SKILLS_SYNC_COMPLETE = "SKILLS_SYNC_COMPLETE";
	public static final String SKILLS_SYNC_CLONE_OR_FETCH = "SKILLS_SYNC_CLONE_OR_FETCH";
	public static final String SKILLS_INSTALL_REPLACE_ENTRY_FAILED = "SKILLS_INSTALL_REPLACE_ENTRY_FAILED";
	public static final String SKILLS_SYNC_INSTALL_SKIPPED_AGENTS = "SKILLS_SYNC_INSTALL_SKIPPED_AGENTS";
	public static final String SKILLS_REPOSITORY_OPEN_FAILED = "SKILLS_REPOSITORY_OPEN_FAILED";
	public static final String SKILLS_SYNC_INSTALL_CHECK = "SKILLS_SYNC_INSTALL_CHECK";
	public static final String SKILLS_SYNC_REPOSITORY = "SKILLS_SYNC_REPOSITORY";
	public static final String SKILLS_REPOSITORY_REMOTE_BRANCH_NOT_FOUND = "SKILLS_REPOSITORY_REMOTE_BRANCH_NOT_FOUND";
	public static final String SKILLS_REPOSITORY_PATH_NOT_EMPTY = "SKILLS_REPOSITORY_PATH_NOT_EMPTY";
	public static final String SKILLS_EXTENSION_NAME = "SKILLS_EXTENSION_NAME";
	public static final String SKILLS_REPOSITORY_FETCH_FAILED = "SKILLS_REPOSITORY_FETCH_FAILED";
	public static final String SKILLS_LIST_EMPTY = "SKILLS_LIST_EMPTY";
	public static final String SKILLS_SYNC_INSTALL_MISSING_SKILLS = "SKILLS_SYNC_INSTALL_MISSING_SKILLS";
	public static final String SKILLS_SYNC_LOG_SECTION_REGISTRY = "SKILLS_SYNC_LOG_SECTION_REGISTRY";
	public static final String SKILLS_SYNC_LOG_SECTION_INSTALL_REQUEST = "SKILLS_SYNC_LOG_SECTION_INSTALL_REQUEST";
	public static final String SKILLS_LIST_UPDATE_CHECK = "SKILLS_LIST_UPDATE_CHECK";
	public static final String SKILLS_NONE = "SKILLS_NONE";
	public static final String SKILLS_EXTENSION_DESCRIPTION = "SKILLS_EXTENSION_DESCRIPTION";
	public static final String SKILLS_REGISTRY_WRITE_FAILED = "SKILLS_REGISTRY_WRITE_FAILED";
	public static final String SKILLS_REPOSITORY_NOT_CONFIGURED = "SKILLS_REPOSITORY_NOT_CONFIGURED";
	public static final String SKILLS_SYNC_INSTALL_COPIED = "SKILLS_SYNC_INSTALL_COPIED";
	public static final String SKILLS_SYNC_LOG_SECTION_INSTALL_REPORT = "SKILLS_SYNC_LOG_SECTION_INSTALL_REPORT";
	public static final String SKILLS_SYNC_FAILED = "SKILLS_SYNC_FAILED";
	/**
	 * Base name handed to MessagesBase; it is the same text as this class's fully qualified name.
	 */
	private static final String BUNDLE_NAME = "oracle.dbtools.extension.skills.commands.SkillsMessages";
	/**
	 * Created eagerly during class initialization. Because the constructor is private, this is the
	 * only instance the class makes, and every static method below delegates to it.
	 */
	private static final SkillsMessages INSTANCE = new SkillsMessages();

	private SkillsMessages() {
		// Passes the loader that loaded this class, so the lookup goes through the same loader as
		// the extension's own classes.
		super(BUNDLE_NAME, SkillsMessages.class.getClassLoader());
	}

	/**
	 * Exposes the bundle held by the shared instance, for callers that need the raw ResourceBundle
	 * instead of single lookups.
	 */
	public static ResourceBundle getBundle() {
		return INSTANCE.getResourceBundle();
	}

	/**
	 * Looks up the text for one key through the inherited implementation; what happens on an
	 * unknown key is decided there.
	 */
	public static String getString(String key) {
		return INSTANCE.getStringImpl(key);
	}

	/**
	 * Short alias that returns exactly what getString returns for the same key.
	 */
	public static String get(String key) {
		return getString(key);
	}

	/**
	 * The varargs are forwarded as one array, so a call with no arguments passes an empty array
	 * and a call with several passes them in order for the key's placeholders.
	 */
	public static String format(String key, Object... arguments) {
		return INSTANCE.formatImpl(key, arguments);
	}

	/**
	 * Returns the boxed Integer from the inherited implementation unchanged.
	 */
	public static Integer getInteger(String key) {
		return INSTANCE.getIntegerImpl(key);
	}
}
