/*
 * Registers the "disconnect" tool, which closes the ScriptRunnerContext's current connection and
 * clears it. The handler captures the ctx given to create, so it acts on the same connection that
 * the connect tool installs. It rejects an empty model or client name and treats a missing or
 * already closed connection as a normal "no active database" reply. It logs the schema before
 * closing, then closes the connection and sets the current connection to null. SQL, argument and
 * audit failures become MCP_ERROR results.
 */
package oracle.dbtools.extension.mcp.tools;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.server.McpSyncServerExchange;
import io.modelcontextprotocol.spec.McpSchema;
import io.modelcontextprotocol.spec.McpSchema.CallToolResult;
import io.modelcontextprotocol.spec.McpSchema.Content;
import io.modelcontextprotocol.spec.McpSchema.TextContent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;

import oracle.dbtools.extension.mcp.exceptions.ArgumentException;
import oracle.dbtools.extension.mcp.exceptions.AuditTableException;
import oracle.dbtools.extension.mcp.schemas.Schemas;
import oracle.dbtools.extension.mcp.utils.McpUtils;
import oracle.dbtools.extension.mcp.utils.McpUtils.McpCapabilities;
import oracle.dbtools.mcp.McpMessages;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class DisconnectTool implements McpTool {

    private final String toolName = "disconnect";
    private static final String TOOL_TITLE = "Disconnect";

    @Override
    public McpServerFeatures.SyncToolSpecification create(ScriptRunnerContext ctx) {

        String name = toolName;
        String title = TOOL_TITLE;
        String description = "Closes the current database connection.\n"
                + "\n"
                + "Call this before switching to a different database. After disconnecting, call\n"
                + "connect to open a new connection.\n"
                + McpUtils.MCP_FIXED_ARGS_PROMPT;

        // Define the tool schema
        final McpSchema.Tool tool = McpSchema.Tool
                .builder()
                .name(name)
                .annotations(ToolAnnotationSupport.toolAnnotations(title, false, false, false, false))
                .description(description)
                .inputSchema(Schemas.getSchema(Schemas.SchemaName.DISCONNECT_SCHEMA))
                .build();

        BiFunction<McpSyncServerExchange, McpSchema.CallToolRequest, CallToolResult> handler = (exchange, arguments) -> {

            List<Content> contents = new ArrayList<>();
            try {
                String model = McpUtils.optionalArgument(arguments, "model", McpUtils.MODEL_DEFAULT_VALUE);
                String mcp_client = exchange.getClientInfo().name();

                // An explicitly empty model argument is rejected; an omitted one takes
                // McpUtils.MODEL_DEFAULT_VALUE.
                if (model.isEmpty()) {
                    throw new ArgumentException(McpMessages.getString("MODEL_NAME_REQUIRED"));
                }

                if (mcp_client.isEmpty()) {
                    throw new ArgumentException(McpMessages.getString("CLIENT_NAME_REQUORED"));
                }

                // Both null and closed count as not connected, and the reply is not flagged as an
                // error.
                if (ctx.getCurrentConnection() == null || ctx.getCurrentConnection().isClosed()) {
                    contents.add(new TextContent(McpMessages.getString("NO_ACTIVE_DB")));
                } else {
                    // Logging comes first because it reads the schema from the connection, which
                    // is only possible while it is still open.
                    McpUtils.mcpLogs(ctx, toolName, model, mcp_client, McpCapabilities.TOOL,
                            McpMessages.format("DISCONNECT_LOG_MESSAGE", ctx.getCurrentConnection().getSchema()));

                    ctx.getCurrentConnection().close();
                    // Clearing the reference makes later tools that check for a null current
                    // connection report that no connection is open.
                    ctx.setCurrentConnection(null);
                    contents.add(new TextContent(McpMessages.getString("DISCONNECTED_SUCCESSFULLY")));
                }

            } catch (SQLException | ArgumentException | AuditTableException e) {
                // A failure in close after logging still returns an error result, and the current
                // connection reference is left in place.
                return new CallToolResult(Collections.singletonList(new TextContent(McpMessages.format("MCP_ERROR", e.getLocalizedMessage()))), true, null, null);
            }
            return new CallToolResult(contents, false, null, null);
        };

        return new McpServerFeatures.SyncToolSpecification(tool, handler);
    }
}
