/*
 * Maps logical message keys to localized text from one resource bundle for the extension's
 * commands. Callers pass one of the string constants to a static method, and each method forwards
 * to a single eagerly built instance. The superclass binds that instance to the bundle named by
 * BUNDLE_NAME, loaded through this class's class loader. Lookup, formatting and integer parsing
 * are done by the inherited Impl methods, so these statics add no caching or fallback of their
 * own. No call order is needed, because the instance exists once the class is initialized.
 */
package oracle.dbtools.extension.aienrichment;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * Extends MessagesBase only to fix the bundle and loader. Every member is static or private, so
 * code uses the class through its statics without creating it.
 */
public class AIEnrichmentExtensionMessages extends MessagesBase {

	/**
	 * Each constant's value is the key text in the bundle, and for every constant except
	 * SQLclVersion_VERSION it equals the constant's own name, so a key seen in a properties file
	 * traces straight back here. The //$NON-NLS-1$ markers tell Eclipse's externalization check
	 * that these literals are keys, not user-visible text. Adding a message needs both a constant
	 * here and an entry under the same key in the bundle.
	 */
	public static final String AUTO_ANNOTATE_VERBOSE_TARGETS = "AUTO_ANNOTATE_VERBOSE_TARGETS"; //$NON-NLS-1$
	public static final String AUTO_ANNOTATE_LIST_VALUE_EMPTY = "AUTO_ANNOTATE_LIST_VALUE_EMPTY"; //$NON-NLS-1$
	public static final String STATS_TABLES_WITH_NO_DESCRIPTION_HEADER = "STATS_TABLES_WITH_NO_DESCRIPTION_HEADER"; //$NON-NLS-1$
	public static final String AUTO_ANNOTATE_RESPONSE_PARSE_ERROR = "AUTO_ANNOTATE_RESPONSE_PARSE_ERROR"; //$NON-NLS-1$
	public static final String AUTO_ANNOTATE_PROMPT_FILE_READ_ERROR = "AUTO_ANNOTATE_PROMPT_FILE_READ_ERROR"; //$NON-NLS-1$
	public static final String AUTO_ANNOTATE_REFERENCE_EXCEEDS_LIMIT = "AUTO_ANNOTATE_REFERENCE_EXCEEDS_LIMIT"; //$NON-NLS-1$
	public static final String AUTO_ANNOTATE_REFERENCE_SOURCE_EMPTY = "AUTO_ANNOTATE_REFERENCE_SOURCE_EMPTY"; //$NON-NLS-1$
	public static final String ENRICHMENT_COMPLETED_MESSAGE = "ENRICHMENT_COMPLETED_MESSAGE"; //$NON-NLS-1$
	public static final String ANNOTATION_DETAILS_MESSAGE = "ANNOTATION_DETAILS_MESSAGE"; //$NON-NLS-1$
	public static final String STATS_ERROR = "STATS_ERROR"; //$NON-NLS-1$
	public static final String LIST_TABLES_ERROR = "LIST_TABLES_ERROR"; //$NON-NLS-1$
	public static final String AUTO_ANNOTATE_RUNNING = "AUTO_ANNOTATE_RUNNING"; //$NON-NLS-1$
	public static final String API_ERROR_LISTING_TABLES = "API_ERROR_LISTING_TABLES"; //$NON-NLS-1$
	public static final String ENRICHABLE_OBJECTS_COUNT_MESSAGE = "ENRICHABLE_OBJECTS_COUNT_MESSAGE"; //$NON-NLS-1$
	/**
	 * COMMAND_INVOKEC and COMMAND_INVOKED are two separate keys whose text differs only in the
	 * final letter. Each resolves its own bundle entry, so using one in place of the other changes
	 * which message is shown.
	 */
	public static final String COMMAND_INVOKEC = "COMMAND_INVOKEC"; //$NON-NLS-1$
	public static final String EDIT_ANNOTATION_MESSAGE = "EDIT_ANNOTATION_MESSAGE"; //$NON-NLS-1$
	public static final String ANNOTATIONS_BY_OBJECT_NAME_MESSAGE = "ANNOTATIONS_BY_OBJECT_NAME_MESSAGE"; //$NON-NLS-1$
	public static final String NOT_FULLY_ENRICHED_TABLES_MESSAGE = "NOT_FULLY_ENRICHED_TABLES_MESSAGE"; //$NON-NLS-1$
	public static final String CREATE_GROUP_ERROR = "CREATE_GROUP_ERROR"; //$NON-NLS-1$
	public static final String COMMAND_INVOKED = "COMMAND_INVOKED"; //$NON-NLS-1$
	public static final String LIST_TABLES_MESSAGE = "LIST_TABLES_MESSAGE"; //$NON-NLS-1$
	public static final String ANNOTATION_NAME_REQUIRED = "ANNOTATION_NAME_REQUIRED"; //$NON-NLS-1$
	public static final String ANNOTATION_REPORT_ERROR = "ANNOTATION_REPORT_ERROR"; //$NON-NLS-1$
	public static final String GROUPS_WITH_FEW_MEMBERS_MESSAGE = "GROUPS_WITH_FEW_MEMBERS_MESSAGE"; //$NON-NLS-1$
	public static final String AUTO_ANNOTATE_FILTER_TOO_BROAD = "AUTO_ANNOTATE_FILTER_TOO_BROAD"; //$NON-NLS-1$
	public static final String API_NONE = "API_NONE"; //$NON-NLS-1$
	public static final String AUTO_ANNOTATE_REFERENCE_URL_READ_ERROR = "AUTO_ANNOTATE_REFERENCE_URL_READ_ERROR"; //$NON-NLS-1$
	public static final String API_TOP_TABLES_HEADER = "API_TOP_TABLES_HEADER"; //$NON-NLS-1$
	public static final String AUTO_ANNOTATE_RESPONSE_EMPTY = "AUTO_ANNOTATE_RESPONSE_EMPTY"; //$NON-NLS-1$
	public static final String TABLES_WITH_NO_DESCRIPTION_MESSAGE = "TABLES_WITH_NO_DESCRIPTION_MESSAGE"; //$NON-NLS-1$
	public static final String AUTO_ANNOTATE_CONFIG_LOAD_ERROR = "AUTO_ANNOTATE_CONFIG_LOAD_ERROR"; //$NON-NLS-1$
	public static final String AUTO_ANNOTATE_UNEXPECTED_ERROR = "AUTO_ANNOTATE_UNEXPECTED_ERROR"; //$NON-NLS-1$
	public static final String DROP_GROUP_MESSAGE = "DROP_GROUP_MESSAGE"; //$NON-NLS-1$
	public static final String ERROR_GETTING_ENRICHED_OBJECTS_COUNT = "ERROR_GETTING_ENRICHED_OBJECTS_COUNT"; //$NON-NLS-1$
	public static final String AUTO_ANNOTATE_PROMPT_EXCEEDS_LIMIT = "AUTO_ANNOTATE_PROMPT_EXCEEDS_LIMIT"; //$NON-NLS-1$
	public static final String PROMPT_RESOURCE_NOT_FOUND = "PROMPT_RESOURCE_NOT_FOUND"; //$NON-NLS-1$
	public static final String ERROR_GETTING_TABLES_WITH_NO_DESCRIPTION = "ERROR_GETTING_TABLES_WITH_NO_DESCRIPTION"; //$NON-NLS-1$
	public static final String SCRIPT_NOT_INSTALLED_INSTALL_COMMAND = "SCRIPT_NOT_INSTALLED_INSTALL_COMMAND"; //$NON-NLS-1$
	public static final String ANNOTATION_DATABASE_NAME_NOT_ALLOWED = "ANNOTATION_DATABASE_NAME_NOT_ALLOWED"; //$NON-NLS-1$
	public static final String GET_ANNOTATION_MESSAGE = "GET_ANNOTATION_MESSAGE"; //$NON-NLS-1$
	public static final String AUTO_ANNOTATE_RESPONSE_JSON_ARRAY_REQUIRED = "AUTO_ANNOTATE_RESPONSE_JSON_ARRAY_REQUIRED"; //$NON-NLS-1$
	public static final String STATS_TABLES_WITH_DESCRIPTION_HEADER = "STATS_TABLES_WITH_DESCRIPTION_HEADER"; //$NON-NLS-1$
	public static final String STATS_ENRICHED_OBJECTS = "STATS_ENRICHED_OBJECTS"; //$NON-NLS-1$
	public static final String AUTO_ANNOTATE_GENERATED = "AUTO_ANNOTATE_GENERATED"; //$NON-NLS-1$
	public static final String ERROR_DROPPING_GROUP = "ERROR_DROPPING_GROUP"; //$NON-NLS-1$
	public static final String ANNOTATION_REPORT_WRITTEN = "ANNOTATION_REPORT_WRITTEN"; //$NON-NLS-1$
	public static final String AUTO_ANNOTATE_MODEL_NOT_CONFIGURED = "AUTO_ANNOTATE_MODEL_NOT_CONFIGURED"; //$NON-NLS-1$
	public static final String AUTO_ANNOTATE_DEBUG_PROMPT_SIZE = "AUTO_ANNOTATE_DEBUG_PROMPT_SIZE"; //$NON-NLS-1$
	public static final String API_NO_USER_TABLES_FOUND = "API_NO_USER_TABLES_FOUND"; //$NON-NLS-1$
	public static final String AUTO_ANNOTATE_NOTHING_TO_ANNOTATE = "AUTO_ANNOTATE_NOTHING_TO_ANNOTATE"; //$NON-NLS-1$
	public static final String AUTO_ANNOTATE_LIMIT_MUST_BE_POSITIVE = "AUTO_ANNOTATE_LIMIT_MUST_BE_POSITIVE"; //$NON-NLS-1$
	/**
	 * Unlike the other keys, this one contains a dot, so the constant name cannot match the key
	 * text. AIEnrichmentExtension.getExtensionVersion reads it, which makes the reported version
	 * depend on the bundle contents.
	 */
	public static final String SQLclVersion_VERSION = "SQLclVersion.VERSION"; //$NON-NLS-1$
	public static final String AUTO_ANNOTATE_REFERENCE_FILE_READ_ERROR = "AUTO_ANNOTATE_REFERENCE_FILE_READ_ERROR"; //$NON-NLS-1$
	public static final String EXT_NAME = "EXT_NAME"; //$NON-NLS-1$
	public static final String ERROR_DELETING_OBJECT_FROM_GROUP = "ERROR_DELETING_OBJECT_FROM_GROUP"; //$NON-NLS-1$
	public static final String EXT_DESC = "EXT_DESC"; //$NON-NLS-1$
	public static final String SCRIPT_ALREADY_INSTALLED = "SCRIPT_ALREADY_INSTALLED"; //$NON-NLS-1$
	public static final String CREATE_GROUP_MESSAGE = "CREATE_GROUP_MESSAGE"; //$NON-NLS-1$
	public static final String GET_GROUPS_MESSAGE = "GET_GROUPS_MESSAGE"; //$NON-NLS-1$
	public static final String COMMAND_REQUIRES_CONNECTION = "COMMAND_REQUIRES_CONNECTION"; //$NON-NLS-1$
	public static final String ANNOTATION_REPORT_EXISTS = "ANNOTATION_REPORT_EXISTS"; //$NON-NLS-1$
	public static final String ERROR_GETTING_NOT_FULLY_ENRICHED_TABLES = "ERROR_GETTING_NOT_FULLY_ENRICHED_TABLES"; //$NON-NLS-1$
	public static final String AUTO_ANNOTATE_ERROR = "AUTO_ANNOTATE_ERROR"; //$NON-NLS-1$
	public static final String SCRIPT_NOT_FOUND = "SCRIPT_NOT_FOUND"; //$NON-NLS-1$
	public static final String API_TABLE_INBOUND_FKS = "API_TABLE_INBOUND_FKS"; //$NON-NLS-1$
	public static final String AUTO_ANNOTATE_REFERENCE_FILE_NOT_FOUND = "AUTO_ANNOTATE_REFERENCE_FILE_NOT_FOUND"; //$NON-NLS-1$
	public static final String AUTO_ANNOTATE_REFERENCE_HTML_PARSE_ERROR = "AUTO_ANNOTATE_REFERENCE_HTML_PARSE_ERROR"; //$NON-NLS-1$
	public static final String ERROR_ADDING_OBJECT_TO_GROUP = "ERROR_ADDING_OBJECT_TO_GROUP"; //$NON-NLS-1$
	public static final String STATS_GROUPS_FEWER_THAN_HEADER = "STATS_GROUPS_FEWER_THAN_HEADER"; //$NON-NLS-1$
	public static final String AUTO_ANNOTATE_FAILURE_SUMMARY = "AUTO_ANNOTATE_FAILURE_SUMMARY"; //$NON-NLS-1$
	public static final String ADD_TO_GROUP_MESSAGE = "ADD_TO_GROUP_MESSAGE"; //$NON-NLS-1$
	public static final String SCRIPT_INSTALLED_SUCCESSFULLY = "SCRIPT_INSTALLED_SUCCESSFULLY"; //$NON-NLS-1$
	public static final String SCRIPT_NOT_INSTALLED = "SCRIPT_NOT_INSTALLED"; //$NON-NLS-1$
	public static final String ERROR_GETTING_GROUPS = "ERROR_GETTING_GROUPS"; //$NON-NLS-1$
	public static final String NO_CONN = "NO_CONN"; //$NON-NLS-1$
	public static final String AUTO_ANNOTATE_METADATA_READ_ERROR = "AUTO_ANNOTATE_METADATA_READ_ERROR"; //$NON-NLS-1$
	public static final String AUTO_ANNOTATE_REFERENCE_HTML_UNSUPPORTED = "AUTO_ANNOTATE_REFERENCE_HTML_UNSUPPORTED"; //$NON-NLS-1$
	public static final String SCRIPT_RUNNING = "SCRIPT_RUNNING"; //$NON-NLS-1$
	public static final String AUTO_ANNOTATE_REFERENCE_URL_SCHEME_UNSUPPORTED = "AUTO_ANNOTATE_REFERENCE_URL_SCHEME_UNSUPPORTED"; //$NON-NLS-1$
	public static final String ERROR_SETTING_ANNOTATION = "ERROR_SETTING_ANNOTATION"; //$NON-NLS-1$
	public static final String AUTO_ANNOTATE_SCHEMA_INFO_ERROR = "AUTO_ANNOTATE_SCHEMA_INFO_ERROR"; //$NON-NLS-1$
	public static final String AUTO_ANNOTATE_TABLE_NOT_FOUND = "AUTO_ANNOTATE_TABLE_NOT_FOUND"; //$NON-NLS-1$
	public static final String DELETE_ANNOTATION_MESSAGE = "DELETE_ANNOTATION_MESSAGE"; //$NON-NLS-1$
	public static final String ERROR_GETTING_ANNOTATIONS_BY_OBJECT_NAME = "ERROR_GETTING_ANNOTATIONS_BY_OBJECT_NAME"; //$NON-NLS-1$
	public static final String AUTO_ANNOTATE_ALL_TABLES_HAVE_DESCRIPTION = "AUTO_ANNOTATE_ALL_TABLES_HAVE_DESCRIPTION"; //$NON-NLS-1$
	public static final String DELETE_FROM_GROUP_MESSAGE = "DELETE_FROM_GROUP_MESSAGE"; //$NON-NLS-1$
	public static final String SET_ANNOTATION_MESSAGE = "SET_ANNOTATION_MESSAGE"; //$NON-NLS-1$
	public static final String PROMPT_RESOURCE_LOAD_ERROR = "PROMPT_RESOURCE_LOAD_ERROR"; //$NON-NLS-1$
	public static final String ERROR_GETTING_ANNOTATIONS_BY_OBJECT_TYPE = "ERROR_GETTING_ANNOTATIONS_BY_OBJECT_TYPE"; //$NON-NLS-1$
	public static final String AUTO_ANNOTATE_REFERENCE_FORMAT_UNSUPPORTED = "AUTO_ANNOTATE_REFERENCE_FORMAT_UNSUPPORTED"; //$NON-NLS-1$
	public static final String ANNOTATIONS_BY_OBJECT_TYPE_MESSAGE = "ANNOTATIONS_BY_OBJECT_TYPE_MESSAGE"; //$NON-NLS-1$
	public static final String AUTO_ANNOTATE_SUMMARY = "AUTO_ANNOTATE_SUMMARY"; //$NON-NLS-1$
	public static final String STATS_ENRICHMENT_PROGRESS_HEADER = "STATS_ENRICHMENT_PROGRESS_HEADER"; //$NON-NLS-1$
	public static final String API_ERROR_LISTING_TOP_TABLES = "API_ERROR_LISTING_TOP_TABLES"; //$NON-NLS-1$
	public static final String ERROR_DELETING_ANNOTATION = "ERROR_DELETING_ANNOTATION"; //$NON-NLS-1$
	public static final String ERROR_GETTING_GROUPS_WITH_FEW_MEMBERS = "ERROR_GETTING_GROUPS_WITH_FEW_MEMBERS"; //$NON-NLS-1$
	public static final String ERROR_GETTING_ANNOTATION = "ERROR_GETTING_ANNOTATION"; //$NON-NLS-1$
	public static final String STATS_TABLES_NOT_FULLY_ENRICHED_HEADER = "STATS_TABLES_NOT_FULLY_ENRICHED_HEADER"; //$NON-NLS-1$
	public static final String ERROR_EDITING_ANNOTATION = "ERROR_EDITING_ANNOTATION"; //$NON-NLS-1$
	public static final String STATS_ENRICHABLE_OBJECTS = "STATS_ENRICHABLE_OBJECTS"; //$NON-NLS-1$
	public static final String ERROR_GETTING_ENRICHABLE_OBJECTS_COUNT = "ERROR_GETTING_ENRICHABLE_OBJECTS_COUNT"; //$NON-NLS-1$
	public static final String ENRICHED_OBJECTS_COUNT_MESSAGE = "ENRICHED_OBJECTS_COUNT_MESSAGE"; //$NON-NLS-1$
	/**
	 * Base name handed to MessagesBase. It equals this class's fully qualified name, so under
	 * standard ResourceBundle naming the default properties file and any locale variants, such as
	 * one with a _fr suffix, sit under the same package path as this class. Renaming or moving the
	 * class without updating this string leaves the two out of step.
	 */
	private static final String BUNDLE_NAME = "oracle.dbtools.extension.aienrichment.AIEnrichmentExtensionMessages";
	
	/**
	 * Created eagerly during class initialization, which the JVM runs once and guards against
	 * concurrent first use. Every static method below therefore shares this one bound bundle
	 * without extra locking.
	 */
	private static final AIEnrichmentExtensionMessages INSTANCE = new AIEnrichmentExtensionMessages();
	
	/**
	 * Private so that INSTANCE stays the only object. Passing this class's own loader ties the
	 * bundle lookup to the loader that loaded this module's classes, the same one that sees
	 * resources packaged with them.
	 */
	private AIEnrichmentExtensionMessages() {
		super(BUNDLE_NAME, AIEnrichmentExtensionMessages.class.getClassLoader());
	}
	
	/**
	 * Returns the underlying {@link ResourceBundle}.
	 *
	 * @return the active resource bundle
	 */
	public static ResourceBundle getBundle() {
		// Hands back the bundle held by the singleton, for code that needs the ResourceBundle API
		// itself rather than one key at a time.
		return INSTANCE.getResourceBundle();
	}
	
	/**
	 * Resolves the localized string for the specified logical key.
	 *
	 * @param key message key to look up
	 * @return localized value
	 */
	public static String getString(String key) {
		// Passes the key unchanged to getStringImpl. Passing a constant from this class rather
		// than a literal keeps keys spelled exactly as the bundle entries are.
		return INSTANCE.getStringImpl(key);
	}
	
	/**
	 * Returns the localized message associated with the given key.
	 *
	 * @param key message key
	 * @return localized message value
	 */
	public static String get(String key) {
		// Alias of getString: both end in the same getStringImpl call, so the two names always
		// return the same text for the same key.
		return getString(key);
	}
	
	/**
	 * Formats the localized message identified by {@code key} using the supplied arguments.
	 *
	 * @param key message key to format
	 * @param arguments placeholder substitutions
	 * @return formatted message
	 */
	public static String format(String key, Object... arguments) {
		// Java varargs wraps the arguments in an array before the call. So format(KEY, "EMP", 5)
		// hands formatImpl a two-element array, and format(KEY) hands it an empty one, never null;
		// only an explicit (Object[]) null cast passes null. The arguments keep the order given,
		// which must line up with the bundle text's placeholders.
		return INSTANCE.formatImpl(key, arguments);
	}
	
	/**
	 * Parses the localized value associated with the supplied key as an {@link Integer}.
	 *
	 * @param key message key whose value should be parsed
	 * @return parsed integer value
	 */
	public static Integer getInteger(String key) {
		// Parsing is left to getIntegerImpl. The result is a boxed Integer, so a caller that
		// unboxes it into an int would throw NullPointerException if that method ever returned
		// null.
		return INSTANCE.getIntegerImpl(key);
	}
}
