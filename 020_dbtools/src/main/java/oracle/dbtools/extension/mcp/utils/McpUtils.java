package oracle.dbtools.extension.mcp.utils;

import io.modelcontextprotocol.spec.McpSchema;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.sql.Connection;
import java.sql.SQLException;
import java.time.Duration;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Map;
import java.util.Optional;

import oracle.dbtools.core.io.file.HomeFolder;
import oracle.dbtools.extension.mcp.exceptions.ArgumentException;
import oracle.dbtools.extension.mcp.exceptions.AuditTableException;
import oracle.dbtools.mcp.McpMessages;
import oracle.dbtools.mcp.background.JobsHandler;
import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.raptor.backgroundTask.IRaptorTaskStatus;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.query.mcp.QueryUtils;

/**
 * Utility class for MCP (Model Context Protocol) operations.
 * This class provides common helper methods used across various MCP-related operations.
 */
public class McpUtils {

    /**
     * Shared MCP defaults and prompt text
     */
    public static String MODEL_DEFAULT_VALUE = "UNKNOWN-LLM";
    /**
     * Text that prompts can append to the argument description for the model name.
     */
    public static String MCP_FIXED_ARGS_PROMPT = "\nThe `model` argument should specify only the actual name and version of the LLM (Large Language Model) you are using, with no additional information";
    public static String MCP_RETURN_FORMAT = "CSV";
    public static String PRODUCT_NAME = "SQLcl-MCP";

    /**
     * MCP capability types for different endpoint operations
     */
    public enum McpCapabilities {
        TOOL("tool"),
        PROMPT("prompt"),
        RESOURCE("resource"),
        SAMPLE("sample"),
        ROOT("root"),
        TRANSPORT("transport");

        /**
         * The lower-case name is what goes into the audit table's endpoint column, not the
         * constant name.
         */
        private final String displayName;

        McpCapabilities(String displayName) {
            this.displayName = displayName;
        }

        public String displayName() {
            return displayName;
        }
    }

    // Audit table configuration
    public static final String MCP_LOG_TABLE_NAME = "DBTOOLS$MCP_LOG";
    public static final String MCP_LOG_FILE_NAME = "mcp.log";
    public static final String TOOL_REQUEST_ID_FIELD = "tool_request_id";

    /**
     * Logs MCP activity to the database audit table.
     *
     * @param ctx            The ScriptRunnerContext containing the current database connection
     * @param toolName       The name of the tool being invoked
     * @param modelName      The name of the model (e.g., LLM model)
     * @param clientName     The name of the client making the request
     * @param endPointType   The type of MCP endpoint being used
     * @param logMessage     The log message to record
     * @throws AuditTableException If audit table operations fail
     * @throws SQLException        If database operations fail
     */
    public static void mcpDbLogs(ScriptRunnerContext ctx,
                                 String toolName,
                                 String modelName,
                                 String clientName,
                                 McpCapabilities endPointType,
                                 String logMessage) throws AuditTableException, SQLException {

        // Ensure the audit table exists
        createMcpLogTable(ctx.getCurrentConnection());

        // Insert session information for auditing
        QueryUtils.insertSessionInfo(ctx.getCurrentConnection(), toolName, modelName);

        // Insert client information for tracking the client session
        QueryUtils.insertClientInfo(ctx.getCurrentConnection(), clientName);

        // Insert the log entry into the audit table
        QueryUtils.insertIntoDbtoolsMcpLog(ctx.getCurrentConnection(), clientName, modelName,
                endPointType.displayName(), toolName, logMessage, null);
    }

    /**
     * MCP database logging variant that ignores the user prompt.
     *
     * @param ctx            ScriptRunnerContext
     * @param toolName       tool name
     * @param modelName      model name
     * @param clientName     client name
     * @param endPointType   endpoint type
     * @param logMessage     log message
     * @param ignoredUserPrompt ignored user prompt
     * @throws AuditTableException audit table error
     * @throws SQLException        SQL error
     */
    @Deprecated(forRemoval = false)
    public static void mcpDbLogs(ScriptRunnerContext ctx,
                                 String toolName,
                                 String modelName,
                                 String clientName,
                                 McpCapabilities endPointType,
                                 String logMessage,
                                 String ignoredUserPrompt) throws AuditTableException, SQLException {
        // The prompt argument is dropped; this overload only keeps the older signature callable.
        mcpDbLogs(ctx, toolName, modelName, clientName, endPointType, logMessage);
    }

    /**
     * Creates the MCP log table if it doesn't exist.
     *
     * @param connection The database connection to use
     * @throws SQLException        If database operations fail
     * @throws AuditTableException If the audit table cannot be created
     */
    public static void createMcpLogTable(Connection connection) throws SQLException, AuditTableException {
        // A closed connection skips table creation silently, so the audit inserts in mcpDbLogs
        // then fail on their own rather than here.
        if (!connection.isClosed()) {
            try {
                // Check if the log table exists and create it if necessary
                QueryUtils.createDbtoolsMcpLogTable(connection);
            } catch (SQLException e) {
                // Only error code 1031 is turned into an AuditTableException; every other
                // SQLException is rethrown unchanged, so callers see two distinct failure types.
                if (e.getErrorCode() == 1031) {
                    throw new AuditTableException("Warning: Failed to create the auditing table " + MCP_LOG_TABLE_NAME, e);
                }
                throw e;
            }
        }
    }

    /**
     * Logs MCP activity to both the database and file logs.
     * Database logging failures are written to the log file and rethrown in READ WRITE mode;
     * otherwise they are ignored and only the file log is written.
     *
     * @param ctx            The ScriptRunnerContext containing the current database connection
     * @param toolName       The name of the tool being invoked
     * @param modelName      The name of the model (e.g., LLM model)
     * @param clientName     The name of the client making the request
     * @param endPointType   The type of MCP endpoint being used
     * @param logMessage     The log message to record
     * @throws SQLException        If database logging fails in READ WRITE mode
     * @throws AuditTableException If the audit table cannot be created in READ WRITE mode
     */
    public static void mcpLogs(ScriptRunnerContext ctx, String toolName,
                               String modelName,
                               String clientName,
                               McpCapabilities endPointType,
                               String logMessage)
            throws SQLException, AuditTableException {
        // The mode is read before the database write is tried, so the decision to rethrow does not
        // depend on the state left by a failed insert.
        boolean isReadWriteMode = isReadWriteOpenMode(ctx);

        try {
            // Attempt to log to the database first
            mcpDbLogs(ctx, toolName, modelName, clientName, endPointType, logMessage);
        } catch (SQLException | AuditTableException e) {
            // Outside READ WRITE mode the failure is swallowed with nothing written about it; only
            // the normal file entry below follows.
            if (isReadWriteMode) {
                // In READ WRITE mode, throw the exception
                String msg_title = "[" + getCurrentTime() + "]Failed to insert MCP logs to table " + MCP_LOG_TABLE_NAME + " for tool: " + toolName;
                String msg_body = "Error message: ";
                // The failure is recorded in the file before rethrowing because the normal file
                // entry below is never reached on this path.
                appendMcpLogFile(msg_title);
                appendMcpLogFile(msg_body);
                appendMcpLogFile(e.getLocalizedMessage());
                // Rethrowing here means a READ WRITE failure produces no usage entry in the log
                // file, only the three error lines.
                throw e;
            }
            // In READ ONLY or undetermined mode, ignore the exception and continue with file logging
        }

        // Log to the file system
        appendMcpLogFile(toolName, modelName, clientName, logMessage);
    }

    /**
     * MCP logging variant that ignores the user prompt.
     *
     * @param ctx the context
     * @param toolName the tool name
     * @param modelName the model name
     * @param clientName the client name
     * @param endPointType the endpoint type
     * @param logMessage the log message
     * @param ignoredUserPrompt the ignored user prompt
     * @throws SQLException if a database error occurs
     * @throws AuditTableException if the audit table cannot be updated
     */
    @Deprecated(forRemoval = false)
    public static void mcpLogs(ScriptRunnerContext ctx, String toolName,
                               String modelName,
                               String clientName,
                               McpCapabilities endPointType,
                               String logMessage,
                               String ignoredUserPrompt)
            throws SQLException, AuditTableException {
        // The prompt argument is dropped; behaviour matches the six-argument form exactly.
        mcpLogs(ctx, toolName, modelName, clientName, endPointType, logMessage);
    }

    /**
     * Extracts and validates a required argument from the provided map.
     *
     * @param arguments Map containing the tool arguments
     * @param argumentName Name of the required argument
     * @return The argument value as a non-empty string
     * @throws ArgumentException If the argument is missing or empty
     */
    public static String requiredArgument(Map<String, Object> arguments, String argumentName) {
        // Any value is turned into text with String.valueOf, so a number 5 gives "5".
        // Whitespace-only text counts as missing. A null map is not handled and fails before this
        // check.
        return Optional.ofNullable(arguments.get(argumentName))
                .map(String::valueOf)
                .filter(s -> !s.trim().isEmpty())
                .orElseThrow(() -> new ArgumentException(argumentName + " parameter is required"));
    }

    /**
     * Extracts and validates a required argument from the call tool request.
     *
     * @param arguments CallToolRequest containing the tool arguments
     * @param argumentName Name of the required argument
     * @return The argument value as a non-empty string
     * @throws ArgumentException If the argument is missing or empty
     */
    public static String requiredArgument(McpSchema.CallToolRequest arguments, String argumentName) {
        return requiredArgument(arguments.arguments(), argumentName);
    }

    /**
     * Formats user prompt arguments into a string representation.
     *
     * @param arguments Map of prompt arguments
     * @return String representation of the arguments or null if empty
     */
    public static String formatUserPrompt(Map<String, Object> arguments) {
        if (arguments == null || arguments.isEmpty()) {
            return null;
        }
        return arguments.toString();
    }

    /**
     * Submits a task to be processed in the background, waits for the given time and then checks its status.
     * If the task has not finished or failed by then, the job id is returned so the result can be fetched later.
     *
     * @param handler JobsHandler instance to manage the task
     * @param task    Task to be executed in the background
     * @param longPoll Duration to wait before checking the task
     * @return CallToolResult containing the task result, or the background job reference if not yet done or interrupted
     */
    public static McpSchema.CallToolResult submitBackgroundTask(JobsHandler handler, JobsHandler.Task task, Duration longPoll) {
        int jobId = handler.submit(task);

        try {
            // The caller is blocked for the full longPoll even if the job ends sooner; a zero
            // duration checks the status at once.
            Thread.sleep(longPoll.toMillis());
        } catch (InterruptedException e) {
            // Restoring the interrupt flag lets callers higher up still see the interruption; the
            // job keeps running and its id is returned.
            Thread.currentThread().interrupt();
            return backgroundToolRequest(jobId);
        }

        IRaptorTaskStatus status = handler.getJobStatus(jobId);
        // FAILED is reported like FINISHED: the job result text is returned with isError false, so
        // failure details must be carried in that text.
        if (IRaptorTaskStatus.FINISHED.equals(status) || IRaptorTaskStatus.FAILED.equals(status)) {
            return McpSchema.CallToolResult.builder()
                    .addTextContent(handler.getJobResult(jobId))
                    .isError(false)
                    .build();
        } else {
            return backgroundToolRequest(jobId);
        }
    }

    /**
     * Creates a CallToolResult indicating that a command has been set to run in the background.
     *
     * @param jobId The ID of the background job that was started.
     * @return A CallToolResult with a success message indicating the command is running in the background.
     */
    public static McpSchema.CallToolResult backgroundToolRequest(int jobId) {
        return McpSchema.CallToolResult.builder()
                .addTextContent(McpMessages.format(McpMessages.COMMAND_SET_IN_BACKGROUND, jobId))
                .structuredContent(Map.of(TOOL_REQUEST_ID_FIELD, String.valueOf(jobId)))
                .isError(false)
                .build();
    }

    /**
     * Extracts an optional argument from the provided map, returning a default value if not present.
     *
     * @param arguments Map containing the tool arguments
     * @param argumentName Name of the optional argument
     * @param defaultValue Default value to return if the argument is missing or empty
     * @return The argument value as a string or the default value
     */
    public static String optionalArgument(Map<String, Object> arguments, String argumentName, String defaultValue) {
        // Same rules as requiredArgument: null, empty or whitespace-only values give defaultValue,
        // and defaultValue may itself be null.
        return Optional.ofNullable(arguments.get(argumentName))
                .map(String::valueOf)
                .filter(s -> !s.trim().isEmpty())
                .orElse(defaultValue);
    }

    /**
     * Extracts an optional argument from the call tool request, returning a default value if not present.
     *
     * @param arguments CallToolRequest containing the tool arguments
     * @param argumentName Name of the optional argument
     * @param defaultValue Default value to return if the argument is missing or empty
     * @return The argument value as a string or the default value
     */
    public static String optionalArgument(McpSchema.CallToolRequest arguments, String argumentName, String defaultValue) {
        return optionalArgument(arguments.arguments(), argumentName, defaultValue);
    }

    /**
     * Sanitizes a SQL comment string by removing comment delimiters.
     * This method removes block comment delimiters (/* and *\/) and inline comment delimiters (--).
     *
     * @param input The SQL comment string to sanitize.
     * @return The sanitized SQL comment string.
     */
    public static String sanitizeSqlComments(String input) {
        if (input == null) {
            return null;
        }

        // Remove block and line comment delimiters, repeating until none remain
        String sanitized = input;
        String previous;
        do {
            previous = sanitized;
            sanitized = previous.replaceAll("/\\*", "").replaceAll("\\*/", "").replaceAll("--", "");
        } while (!sanitized.equals(previous));

        return sanitized.trim();
    }

    /**
     * Injects a string into the SQL statement after the first word.
     *
     * @param sql The original SQL statement.
     * @param injection The string to inject after the first word.
     * @return The modified SQL statement with the injection inserted.
     */
    public static String injectAfterFirstWord(String sql, String injection) {
        if (sql == null || injection == null) {
            return sql;
        }

        // Parse the SQL statement to find the end of the first word
        int insertionPos = ((LexerToken) Lexer.parse(sql).get(0)).end;

        // Insert injection string after the first word
        return sql.substring(0, insertionPos) + " " + injection + sql.substring(insertionPos);
    }

    /**
     * Checks if the database connection is in READ WRITE open mode.
     * This information is used for audit logging, telling if the database is modifiable.
     *
     * @param ctx {@link ScriptRunnerContext} containing the current database connection.
     * @return A boolean indicating if the database is in READ WRITE mode.
     */
    public static boolean isReadWriteOpenMode(ScriptRunnerContext ctx) {
        if (ctx == null || ctx.getCurrentConnection() == null) {
            return false;
        }

        // Get the openMode from the database
        String openMode = QueryUtils.getOpenMode(ctx.getCurrentConnection());
        // A missing or empty mode is treated as not READ WRITE, so logging failures are then
        // swallowed rather than rethrown.
        if (openMode == null || openMode.isEmpty()) {
            return false;
        } else {
            // The comparison ignores case, so "read write" also counts.
            return openMode.equalsIgnoreCase("READ WRITE");
        }
    }

    /**
     * Gets the MCP log file path.
     * This path is used for writing MCP logs.
     *
     * @return Path to the MCP log file.
     */
    public static Path getMcpLogFilePath() {
        return HomeFolder.ofSystem().path().resolve(MCP_LOG_FILE_NAME);
    }

    /**
     * Appends plain text to the MCP log file.
     *
     * @param s String to be appended to the log file.
     */
    public static void appendMcpLogFile(String s) {
        try {
            // CREATE with APPEND makes the file on first use and never truncates it. Each call
            // adds its own line separator.
            Files.writeString(getMcpLogFilePath(), s + System.lineSeparator(),
                    StandardOpenOption.APPEND, StandardOpenOption.CREATE);
        } catch (IOException e) {
            // Write errors only go to stderr so that file logging never interrupts the tool call.
            System.err.println("Error appending to MCP log file: " + e.getMessage());
        }
    }

    /**
     * Appends an MCP tool usage entry to the log file.
     *
     * @param toolName The name of the tool to be logged.
     * @param modelName The name of the model to be logged.
     * @param clientName The name of the client to be logged.
     * @param logMessage The log message to be included in the log file.
     */
    public static void appendMcpLogFile(String toolName,
                                        String modelName,
                                        String clientName,
                                        String logMessage) {
        String msg_title = "[" + getCurrentTime() + "]An MCP client is using a SQLcl MCP server tool";
        // %n gives the platform line separator, and appendMcpLogFile adds one more, leaving a
        // blank line after each entry.
        String msg_body = String.format("Client: %s%nModel Name: %s%nTool Name: %s%nLog Message: %s%n",
                clientName, modelName, toolName, logMessage);
        appendMcpLogFile(msg_title);
        appendMcpLogFile(msg_body);
    }

    /**
     * Retrieves the current time in a specific format.
     *
     * @return Current time as a formatted string.
     */
    public static String getCurrentTime() {
        // The system default zone is used, so the offset in the timestamp follows the host
        // setting.
        OffsetDateTime odt = OffsetDateTime.now(ZoneId.systemDefault());
        DateTimeFormatter formatter =
                DateTimeFormatter.ofPattern("yyyy-MM-dd'T'HH:mm:ss.SSSSSSxxx");

        return odt.format(formatter);
    }
}
