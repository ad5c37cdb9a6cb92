/*
 * Looks up MCP message text from a resource bundle by key. The key constants name the entries. A
 * single private instance is built with the bundle name and this class's class loader, and it
 * backs every static accessor. Each accessor delegates to a method inherited from MessagesBase, so
 * `get` and `getString` are the same lookup and `format` adds argument substitution. Callers pass
 * one of the constants as the key; McpUtils.backgroundToolRequest, for example, calls
 * format(COMMAND_SET_IN_BACKGROUND, jobId) to build the text it returns to the client.
 */
package oracle.dbtools.mcp;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * Bundle-backed messages for the mcp module.
 * Provides message key constants and static accessors.
 */
public class McpMessages extends MessagesBase {

    /**
     * Every constant below holds a string identical to its own identifier, and that string, not
     * the Java name, is the key used for the bundle lookup. Changing a value therefore needs a
     * matching entry in the bundle, while the Java name can change freely.
     */
    public static final String SKILLS_SYNC_LOG_MESSAGE = "SKILLS_SYNC_LOG_MESSAGE";
    public static final String AGENT_LOG_DESCRIBE = "AGENT_LOG_DESCRIBE";
    public static final String CONNECTION_NOT_ESTABLISHED = "CONNECTION_NOT_ESTABLISHED";
    public static final String ANNOTATION_GENERATE_DESCRIPTION_EXISTS_DB = "ANNOTATION_GENERATE_DESCRIPTION_EXISTS_DB";
    public static final String ANNOTATION_GENERATE_AI_ENRICHMENT_NOT_INSTALLED = "ANNOTATION_GENERATE_AI_ENRICHMENT_NOT_INSTALLED";
    public static final String LIST_IN_DB_AGENTS = "LIST_IN_DB_AGENTS";
    public static final String NO_AGENTS_FOUND = "NO_AGENTS_FOUND";
    public static final String AGENT_LOG_EXECUTE = "AGENT_LOG_EXECUTE";
    public static final String AGENT_LOG_CREATE = "AGENT_LOG_CREATE";
    public static final String DISCONNECTED_SUCCESSFULLY = "DISCONNECTED_SUCCESSFULLY";
    public static final String ANNOTATION_GENERATE_PERSIST_FAILED = "ANNOTATION_GENERATE_PERSIST_FAILED";
    public static final String ORDS_REST_API_PROMPT_ERROR_TITLE = "ORDS_REST_API_PROMPT_ERROR_TITLE";
    public static final String ORDS_REST_API_PROMPT_GOAL_ARG_DESCRIPTION = "ORDS_REST_API_PROMPT_GOAL_ARG_DESCRIPTION";
    public static final String SCHEMA_NOT_FOUND_EXCEPTION = "SCHEMA_NOT_FOUND_EXCEPTION";
    public static final String NO_CONTEXT_FOUND_NO_RESULTS = "NO_CONTEXT_FOUND_NO_RESULTS";
    public static final String ANNOTATION_GENERATE_LOG_MESSAGE = "ANNOTATION_GENERATE_LOG_MESSAGE";
    public static final String ORDS_REST_API_PROMPT_TITLE = "ORDS_REST_API_PROMPT_TITLE";
    public static final String SCHEMA_METADATA_LOG_MESSAGE = "SCHEMA_METADATA_LOG_MESSAGE";
    public static final String AGENTS_NOT_CONNECTED = "AGENTS_NOT_CONNECTED";
    public static final String NO_CONTEXT_FOUND_NO_MATCHING_TABLES = "NO_CONTEXT_FOUND_NO_MATCHING_TABLES";
    public static final String MODEL_NAME_REQUIRED = "MODEL_NAME_REQUIRED";
    public static final String ANNOTATION_GENERATE_MISSING_FIELDS = "ANNOTATION_GENERATE_MISSING_FIELDS";
    public static final String AGENT_CREATED = "AGENT_CREATED";
    public static final String NO_JOBS_FOUND_WITH_ID = "NO_JOBS_FOUND_WITH_ID";
    public static final String NOT_CONNECTED = "NOT_CONNECTED";
    public static final String ANNOTATION_GENERATE_ANNOTATIONS_REQUIRED = "ANNOTATION_GENERATE_ANNOTATIONS_REQUIRED";
    public static final String AGENT_LOG_DELETE = "AGENT_LOG_DELETE";
    public static final String ANNOTATION_GENERATE_INVALID_EXECUTION_MODE = "ANNOTATION_GENERATE_INVALID_EXECUTION_MODE";
    public static final String ONLY_SELECT_ALLOWED = "ONLY_SELECT_ALLOWED";
    public static final String UNABLE_TO_LOAD_PROMPT_TEMPLATE_WITH_ERROR = "UNABLE_TO_LOAD_PROMPT_TEMPLATE_WITH_ERROR";
    public static final String CLIENT_NAME_REQUORED = "CLIENT_NAME_REQUORED";
    public static final String ANNOTATION_GENERATE_INTERNAL_OBJECT = "ANNOTATION_GENERATE_INTERNAL_OBJECT";
    public static final String ANNOTATION_GENERATE_ASYNC_NOT_SUPPORTED = "ANNOTATION_GENERATE_ASYNC_NOT_SUPPORTED";
    public static final String AGENT_DELETED = "AGENT_DELETED";
    public static final String JOB_STATUS_LOG_MESSAGE = "JOB_STATUS_LOG_MESSAGE";
    public static final String INVALID_JOB_ID = "INVALID_JOB_ID";
    public static final String ANNOTATION_GENERATE_NAME_REQUIRED = "ANNOTATION_GENERATE_NAME_REQUIRED";
    public static final String ANNOTATION_GENERATE_DESCRIPTION_EXISTS = "ANNOTATION_GENERATE_DESCRIPTION_EXISTS";
    public static final String NO_ACTIVE_DB = "NO_ACTIVE_DB";
    public static final String MCP_ERROR = "MCP_ERROR";
    /**
     * McpUtils.backgroundToolRequest formats this key with exactly one argument, the background
     * job id, so its bundle text is written around a single substituted value.
     */
    public static final String COMMAND_SET_IN_BACKGROUND = "COMMAND_SET_IN_BACKGROUND";
    public static final String ORDS_REST_API_PROMPT_DESCRIPTION = "ORDS_REST_API_PROMPT_DESCRIPTION";
    public static final String USER_NOT_CONNECTED = "USER_NOT_CONNECTED";
    public static final String CONNECT_LOG_MESSAGE = "CONNECT_LOG_MESSAGE";
    public static final String ANNOTATION_GENERATE_DATABASE_NAME_NOT_ALLOWED = "ANNOTATION_GENERATE_DATABASE_NAME_NOT_ALLOWED";
    public static final String FAILED_TO_PROCESS_SCHEMA_EXCEPTION = "FAILED_TO_PROCESS_SCHEMA_EXCEPTION";
    public static final String LIST_CONNECTION_LOG_MESSAGE = "LIST_CONNECTION_LOG_MESSAGE";
    public static final String FAILED_TO_LOAD_SCHEMA_EXCEPTION = "FAILED_TO_LOAD_SCHEMA_EXCEPTION";
    public static final String RESOURCE_NOT_FOUND_EXCEPTION = "RESOURCE_NOT_FOUND_EXCEPTION";
    public static final String EMBEDDING_CONFIG_MISSING_FOR_CONTEXT_RETRIEVAL = "EMBEDDING_CONFIG_MISSING_FOR_CONTEXT_RETRIEVAL";
    public static final String CONTEXT_RETRIEVAL_LOG_MESSAGE = "CONTEXT_RETRIEVAL_LOG_MESSAGE";
    public static final String DISCONNECT_LOG_MESSAGE = "DISCONNECT_LOG_MESSAGE";
    public static final String PROMPT_RESOURCE_NOT_FOUND_EXCEPTION = "PROMPT_RESOURCE_NOT_FOUND_EXCEPTION";
    public static final String SQLCL_VERSION = "SQLCL_VERSION";
    public static final String ANNOTATION_GENERATE_OBJECT_NOT_FOUND = "ANNOTATION_GENERATE_OBJECT_NOT_FOUND";

    /**
     * The base name equals this class's fully qualified name, which ties the bundle to the same
     * package as the class.
     */
    private static final String BUNDLE_NAME = "oracle.dbtools.mcp.McpMessages";
    /**
     * Because the key constants are compile-time String constants, reading them does not
     * initialize this class. INSTANCE, and with it the bundle setup, is created only when a static
     * accessor such as get or format is first called.
     */
    private static final McpMessages INSTANCE = new McpMessages();

    /**
     * The constructor is private so INSTANCE stays the only object. Passing this class's own class
     * loader makes the bundle resolve through the loader that loaded McpMessages.
     */
    private McpMessages() {
        super(BUNDLE_NAME, McpMessages.class.getClassLoader());
    }

    /**
     * Returns the whole bundle held by the shared instance, for callers that need the
     * ResourceBundle itself rather than one resolved message.
     */
    public static ResourceBundle getBundle() {
        return INSTANCE.getResourceBundle();
    }

    /** Returns the message for the key. */
    public static String getString(String key) {
        // The key is passed unchanged to the inherited lookup; any behaviour for an unknown key
        // comes from MessagesBase.
        return INSTANCE.getStringImpl(key);
    }

    /** Shorter accessor for {@link #getString(String)}. */
    public static String get(String key) {
        // Simply forwards to getString, so both names always return the same text for the same
        // key.
        return getString(key);
    }

    /** Returns the message for the key formatted with the arguments. */
    public static String format(String key, Object... arguments) {
        // The varargs reach formatImpl as one array. For example,
        // format(COMMAND_SET_IN_BACKGROUND, 7) hands the key and the array {7} to the inherited
        // formatter.
        return INSTANCE.formatImpl(key, arguments);
    }

    /** Returns the message for the key parsed as Integer. */
    public static Integer getInteger(String key) {
        // The message text is looked up by key and turned into an Integer by the inherited
        // getIntegerImpl, not by this class.
        return INSTANCE.getIntegerImpl(key);
    }
}
