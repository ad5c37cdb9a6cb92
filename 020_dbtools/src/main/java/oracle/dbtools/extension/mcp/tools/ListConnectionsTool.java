/*
 * Registers an MCP tool that returns saved database connections as one comma-separated text block,
 * narrowed by optional name, definition type and username arguments. The handler reads its
 * arguments, builds three filters and passes them to ConnectionUtils.listConnections. It writes an
 * audit entry only when the shared ScriptRunnerContext already holds a connection, then joins each
 * entry's display string. SQL and audit-table failures are returned as an error result instead of
 * reaching the MCP server as exceptions.
 */
package oracle.dbtools.extension.mcp.tools;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;

import java.sql.SQLException;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.extension.mcp.exceptions.AuditTableException;
import oracle.dbtools.extension.mcp.schemas.Schemas;
import oracle.dbtools.extension.mcp.utils.ConnectionDetailsFactory;
import oracle.dbtools.extension.mcp.utils.ConnectionFilter;
import oracle.dbtools.extension.mcp.utils.ConnectionType;
import oracle.dbtools.extension.mcp.utils.ConnectionUtils;
import oracle.dbtools.extension.mcp.utils.McpUtils;
import oracle.dbtools.mcp.McpMessages;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Holds only constant fields, so each create call builds a fresh specification whose handler is
 * bound to the context it was given.
 */
public class ListConnectionsTool implements McpTool {
    /**
     * The same value is the name clients call and the tool name written to each audit entry.
     */
    private final String toolName = "connections_list";
    private static final String TOOL_TITLE = "List Connections";

    @Override
    public McpServerFeatures.SyncToolSpecification create(ScriptRunnerContext ctx) {
        // The description is the text a client hands to its model; McpUtils.MCP_FIXED_ARGS_PROMPT
        // is appended after the tool-specific part.
        return new McpServerFeatures.SyncToolSpecification(
                McpSchema.Tool.builder()
                        .name(toolName)
                        .annotations(ToolAnnotationSupport.toolAnnotations(TOOL_TITLE, true, false, true, false))
                        .description("""
                                Returns the names of all saved Oracle database connections.
                                
                                Call this tool when a connection name is not already known. Pass the result to
                                `connect` to establish a database session.
                                
                                Connection names are arbitrary labels. Do not use the connection name to infer
                                the database username, Oracle version, or environment. Use show_details=true to
                                see the actual connect string and username.
                                
                                Listing connections may take several seconds. Wait for the full response before
                                proceeding.
                                """
                         + McpUtils.MCP_FIXED_ARGS_PROMPT)
                         .inputSchema(Schemas.getSchema(Schemas.SchemaName.LIST_CONNECTIONS_SCHEMA)).build(),
                (exchange, arguments) -> {
                    String name;
                    String model;
                    String username;
                    boolean showDetails;
                    String mcp_client;
                    // Starts as ALL so an unrecognised definition_type falls back to every type
                    // instead of failing the call.
                    ConnectionType connType = ConnectionType.ALL;
                    McpSchema.TextContent content;
                    try {
                        name = McpUtils.optionalArgument(arguments, "name", "");
                        model = McpUtils.optionalArgument(arguments, "model",
                                McpUtils.MODEL_DEFAULT_VALUE);
                        username = McpUtils.optionalArgument(arguments, "username", "");
                        // Boolean.parseBoolean gives true only for "true" in any letter case, so
                        // values such as "yes" or "1" mean false.
                        showDetails = Boolean.parseBoolean(
                                McpUtils.optionalArgument(arguments, "show_details", "false"));
                        // Enum valueOf needs an exact, case-sensitive constant name: "ALL"
                        // matches, while "all" or a typo throws IllegalArgumentException and
                        // leaves connType at ALL.
                        try {
                            connType = ConnectionType
                                    .valueOf(McpUtils.optionalArgument(arguments, "definition_type",
                                            "ALL"));
                        } catch (IllegalArgumentException ignored) {
                            // unknown type: keep ALL
                        }

                        // The client name from the MCP handshake is used only for the audit entry.
                        mcp_client = exchange.getClientInfo().name();

                        // The array always has three slots. An empty name or username fills its
                        // slot with DEFAULT_FILTER, so name="" and username="HR" give
                        // DEFAULT_FILTER, the type filter and a UserFilter for HR.
                        ConnectionFilter[] filters = {
                                name.isEmpty()
                                        ? ConnectionFilter.DEFAULT_FILTER
                                        : ConnectionFilter.NameFilter.of(name),
                                ConnectionFilter.ConnectionTypeFilter.of(connType),
                                username.isEmpty()
                                        ? ConnectionFilter.DEFAULT_FILTER
                                        : ConnectionFilter.UserFilter.of(username)
                        };
                        // showDetails is passed through, so the listing itself decides what each
                        // display string contains.
                        List<ConnectionDetailsFactory.ConnectionDetails> connections = ConnectionUtils.listConnections(showDetails, filters);
                        // Audit logging goes through the context's current connection, so it is
                        // skipped when there is none. The listing above does not take the context
                        // and runs either way.
                        if (ctx.getCurrentConnection() != null) {
                            McpUtils.mcpLogs(ctx, this.toolName, model, mcp_client,
                                    McpUtils.McpCapabilities.TOOL, McpMessages.getString("LIST_CONNECTION_LOG_MESSAGE"));
                        }

                        // Entries are joined with a bare comma and no space. An empty list yields
                        // an empty text content that is not flagged as an error.
                        content = new McpSchema.TextContent(String.join(",",
                                connections.stream().map(ConnectionDetailsFactory.ConnectionDetails::getConnectionDisplay).toList()));
                    } catch (SQLException | AuditTableException e) {
                        // The localized message is wrapped in the MCP_ERROR template, and the
                        // result is marked isError=true.
                        return new McpSchema.CallToolResult(
                                Collections.singletonList(
                                        new McpSchema.TextContent(
                                                McpMessages.format("MCP_ERROR",
                                                        e.getLocalizedMessage()))), true, null, null);
                    }

                    return new McpSchema.CallToolResult(Collections.singletonList(content), false, null,
                            null);
                });
    }
}
