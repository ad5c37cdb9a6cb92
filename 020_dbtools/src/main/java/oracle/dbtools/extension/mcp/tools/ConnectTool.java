/*
 * Registers the "connect" MCP tool, whose handler opens a saved connection by name and returns a
 * description of the database environment as text. The handler calls registerConnectionForResolver
 * first, which opens the connection and makes it the current connection of the shared
 * ScriptRunnerContext. It also fills the context's ConnectionContext so later commands see a
 * named-connection connect. The handler then reads everything else (open mode, version, NLS,
 * autocommit) from ctx.getCurrentConnection(). Argument, SQL and audit failures become a
 * single-text error result.
 */
package oracle.dbtools.extension.mcp.tools;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;
import io.modelcontextprotocol.spec.McpSchema.CallToolResult;
import io.modelcontextprotocol.spec.McpSchema.Content;
import io.modelcontextprotocol.spec.McpSchema.TextContent;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;

import oracle.dbtools.common.utils.Version;
import oracle.dbtools.core.connections.util.ConnectionsSupport;
import oracle.dbtools.db.ConnectionDetails;
import oracle.dbtools.db.ConnectionStoreBridge;
import oracle.dbtools.db.DefaultConnectionIdentifier;
import oracle.dbtools.db.VersionTracker;
import oracle.dbtools.extension.mcp.exceptions.ArgumentException;
import oracle.dbtools.extension.mcp.exceptions.AuditTableException;
import oracle.dbtools.extension.mcp.schemas.Schemas;
import oracle.dbtools.extension.mcp.utils.McpUtils;
import oracle.dbtools.extension.mcp.utils.McpUtils.McpCapabilities;
import oracle.dbtools.mcp.McpMessages;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.SQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectionContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.NamedConnectionProperty;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.NamedConnectionsConnectorType;
import oracle.dbtools.raptor.newscriptrunner.settings.namespaces.global.AutoCommitSetting;
import oracle.dbtools.raptor.query.mcp.QueryUtils;

/**
 * Tool factory bound to one ScriptRunnerContext: the handler built by create captures ctx, so
 * every call reads and replaces the same current connection.
 */
public class ConnectTool implements McpTool {

    /**
     * Used both as the registered tool name and as the tool name written to each log entry.
     */
    private final String toolName="connect";

    private static final String TOOL_TITLE = "Connect";

    @Override
    public McpServerFeatures.SyncToolSpecification create(ScriptRunnerContext ctx) {

        String name = toolName;
        String title = TOOL_TITLE;
        // Instructions for the calling model; McpUtils.MCP_FIXED_ARGS_PROMPT is appended last, so
        // any text added here must go before it.
        String description = "Connects to a named Oracle database connection. Connection names are case-sensitive.\n"
            + "\n"
            + "If the connection name is not known, call `connections_list` first to retrieve available\n"
            + "names. Do not guess or invent connection names.\n"
            + "\n"
            + "If a database connection is already active, ask the user before switching.\n"
            + "\n"
            + "If the connection name is not found, show the user this command to create one in SQLcl:\n"
            + "  conn -save <name> -savepwd <user>/<password>@<connect_string>\n"
            + "\n"
            + "After connecting successfully, call `schema_information` before generating any SQL or\n"
            + "answering questions about the database.\n"
            + McpUtils.MCP_FIXED_ARGS_PROMPT;

        // Define the tool schema
        McpSchema.Tool tool = McpSchema.Tool
                .builder()
                .name(name)
                .annotations(ToolAnnotationSupport.toolAnnotations(title, false, false, false, false))
                .description(description)
                .inputSchema(Schemas.getSchema(Schemas.SchemaName.CONNECTION_SCHEMA))
                .build();

        BiFunction<McpSyncServerExchange, McpSchema.CallToolRequest, CallToolResult> handler = (exchange, arguments) -> {
            List<Content> contents = new ArrayList<>();
            try {
                // A missing connection_name raises ArgumentException, which the catch below turns
                // into an MCP_ERROR result before any connection is opened.
                String savedConnectionName = McpUtils.requiredArgument(arguments, "connection_name");
                String model = McpUtils.optionalArgument(arguments, "model", McpUtils.MODEL_DEFAULT_VALUE);
                // The client name reported by the MCP client during initialization is passed to
                // every log entry this handler writes.
                String mcp_client = exchange.getClientInfo().name();

                // Sets the v$session.program connection property, so sessions opened here show
                // McpUtils.PRODUCT_NAME as their program in the database.
                ConnectionsSupport support = ConnectionsSupport.builder()
                        .productProperty("v$session.program", McpUtils.PRODUCT_NAME)
                        .build();

                // Must run before the checks below, because it is what installs the new connection
                // as ctx's current connection; if opening fails, the SQLException skips the rest
                // and ctx is left unchanged.
                registerConnectionForResolver(support, ctx, savedConnectionName);

                if (ctx.getCurrentConnection() != null) {

                    // The open mode is queried once and reused for both the condition and the text
                    // of section 2.
                    String openMode = QueryUtils.getOpenMode(ctx.getCurrentConnection());
                    boolean readWriteMode = McpUtils.isReadWriteOpenMode(ctx);

                    // The log message records the schema of the newly connected session.
                    McpUtils.mcpLogs(ctx, toolName, model, mcp_client, McpCapabilities.TOOL,
                            McpMessages.format("CONNECT_LOG_MESSAGE", ctx.getCurrentConnection().getSchema()));

                    contents.add(new TextContent("### " + "DATABASE CONNECTION ESTABLISHED" + " ###\n"
                            + "Successfully connected to: **" + savedConnectionName + "**"
                    ));
                    contents.add(new TextContent("\n"+"### " + "DATABASE ENVIRONMENT CONTEXT" + " ###\n"));

                    // The version is looked up through VersionTracker using an identifier built
                    // from the current connection.
                    Version oracleVersion = VersionTracker.getDbVersion(DefaultConnectionIdentifier.createIdentifier(ctx.getCurrentConnection()));
                    String oracleVersionText = "**1. Oracle Database Version:** \n" + oracleVersion;
                    contents.add(new TextContent(oracleVersionText));

                    // Sections 2 and 3 are optional, while the headings keep fixed numbers, so a
                    // read-only or unknown open mode yields a response numbered 1 and 4 only.
                    if (openMode != null && !openMode.isEmpty()) {
                            contents.add(new TextContent("**2. Access Mode:** \n"+"The Oracle database is currently in '" + openMode + "' mode"));
                            
                            if (readWriteMode) {
                                // NLS details are added only in read-write mode and only when both
                                // the character set and the NLS parameter text are non-empty.
                                if (!QueryUtils.getCharacterSet(ctx.getCurrentConnection()).isEmpty() && !QueryUtils.getNlsParams(ctx.getCurrentConnection()).isEmpty()) {
                                    contents.add(new TextContent(
                                    "**3. NLS Parameters:** \n" 
                                    + "The current Oracle database uses the following NLS configuration:"
                                    + "\n" + "Database character set:" 
                                    + QueryUtils.getCharacterSet(ctx.getCurrentConnection())
                                    + "\n Full NLS parameters: \n"
                                    + QueryUtils.getNlsParams(ctx.getCurrentConnection())
                                    + "\n This is important for correctly interpreting data formats, encodings, and locale-specific behavior.\n"));
                                }
                            }
                    }
                    
                    // Add AUTOCOMMIT status
                    String autocommitStatus = ctx.getCurrentConnection().getAutoCommit() ? "ON" : "OFF";
                    String autocommitTextContent;
                    // The advice depends on the mode: with AUTOCOMMIT ON it explains ORA-17274
                    // failures for scripts needing ROLLBACK, with OFF it reminds about explicit
                    // COMMIT or ROLLBACK.
                    if ("ON".equals(autocommitStatus)) {
                        autocommitTextContent = "If a SQLcl command or SQL script fails with ORA-17274 because AUTOCOMMIT is ON, the user may need AUTOCOMMIT OFF before running commands that rely on ROLLBACK. Remind the user to turn it off if possible when this error appears.\n";
                    } else {
                        autocommitTextContent = "Changes may need an explicit COMMIT to save them or ROLLBACK to cancel them. Remind the user to do so when they perform transactional operations.\n";
                    }

                    contents.add(new TextContent("**4. AUTOCOMMIT: **\n"+"AUTOCOMMIT is " + autocommitStatus + " \n" + autocommitTextContent));
                    // Closing instruction telling the model which of the gathered facts to
                    // summarize for the user.
                    contents.add(new TextContent("Here’s the Oracle database context you need: version, open mode, NLS parameters, and AUTOCOMMIT setting. "
                            + "Use this information to run the following queries accurately and ensure they align with the database’s current environment and settings. "
                            + "When summarizing the connection to the user, include: version, open mode, NLS language, and AUTOCOMMIT setting."));
                } else {
                    // Reached only when no current connection is set after registration; this is
                    // reported as normal text, not as an error result.
                    contents.add(new TextContent(McpMessages.format("USER_NOT_CONNECTED", savedConnectionName)));
                }
            } catch (ArgumentException | SQLException | AuditTableException e) {
                // The second constructor argument marks the result as an error; the partially
                // filled contents list is discarded.
                return new CallToolResult(Collections.singletonList(new TextContent(McpMessages.format("MCP_ERROR", e.getLocalizedMessage()))), true, null, null);
            }
            return new CallToolResult(contents, false, null, null);
        };

        return new McpServerFeatures.SyncToolSpecification(tool, handler);
    }

    /**
     * Opens the saved connection and publishes it everywhere the script runner looks for
     * connection state: the ConnectionStoreBridge, ctx's current connection and properties, and
     * the ConnectionContext service.
     */
    private void registerConnectionForResolver(ConnectionsSupport support, ScriptRunnerContext ctx,
                                                String connectionName) throws SQLException {
        // Throws SQLException for a name that cannot be opened; nothing in ctx has been changed at
        // that point.
        Connection connection = support.openConnection(connectionName);

        ConnectionStoreBridge connResolver = ConnectionStoreBridge.getBridge(ctx);
        // The bridge entry is keyed by the connection's JDBC URL, which is also stored as
        // cli.conn.name below.
        ConnectionDetails connectionDetails = new ConnectionDetails(connection.getMetaData().getURL());
        connectionDetails.setConn(connection);
        connResolver.addConnection(connectionDetails);

        ctx.setCurrentConnection(connection);
        // The autocommit property mirrors the connection's actual state at open time, so SET
        // AUTOCOMMIT queries agree with the driver.
        ctx.putProperty("autocommit",
                connection.getAutoCommit() ? AutoCommitSetting.ON : AutoCommitSetting.OFF);
        ctx.putProperty("cli.conn.name", connection.getMetaData().getURL());

        ConnectionContext connectionContext = ctx.getService(ConnectionContext.class);
        // An empty connection spec combined with the named-connections connector type records that
        // the connection came from a saved name rather than a connect string.
        connectionContext.setCurrentConnectionSpec("");

        NamedConnectionsConnectorType namedConnectionsConnectorType = new NamedConnectionsConnectorType();
        connectionContext.setCurrentConnectorType(namedConnectionsConnectorType);

        // For a connection named hr_dev this builds "connect -name hr_dev", stored as both the raw
        // and the modified SQL of the current command.
        String connCmd = "connect -name " + connectionName;
        ISQLCommand currentConnCmd = new SQLCommand(connCmd);
        currentConnCmd.setSql(connCmd);
        currentConnCmd.setModifiedSQL(connCmd);
        connectionContext.setCurrentCommand(currentConnCmd);
        // Records the saved name as the NAME property value of the current connector, matching the
        // synthesized command.
        connectionContext.getCurrentPropertyValues().setValueOf(NamedConnectionProperty.NAME, connectionName);
    }
}
