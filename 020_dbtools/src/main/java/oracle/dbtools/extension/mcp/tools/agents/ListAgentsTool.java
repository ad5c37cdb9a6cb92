/*
 * Registers an MCP tool that lists the agents available through the current database connection.
 * Each call resolves a ScriptRunnerContext, reads only an optional model, and checks for a
 * connection. It then logs the request and returns the text from QueryUtils.listAgents. When that
 * text is null or empty, a localized no-agents message is returned in its place, and any Exception
 * becomes an error result.
 */
package oracle.dbtools.extension.mcp.tools.agents;

import static oracle.dbtools.extension.mcp.tools.ToolAnnotationSupport.toolAnnotations;
import static oracle.dbtools.extension.mcp.utils.McpUtils.MODEL_DEFAULT_VALUE;
import static oracle.dbtools.extension.mcp.utils.McpUtils.mcpLogs;
import static oracle.dbtools.extension.mcp.utils.McpUtils.optionalArgument;

import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.spec.McpSchema.CallToolResult;
import io.modelcontextprotocol.spec.McpSchema.Content;
import io.modelcontextprotocol.spec.McpSchema.TextContent;
import io.modelcontextprotocol.spec.McpSchema.Tool;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.core.feature.flags.FeatureFlag;
import oracle.dbtools.extension.mcp.schemas.Schemas;
import oracle.dbtools.extension.mcp.schemas.Schemas.SchemaName;
import oracle.dbtools.extension.mcp.utils.McpUtils.McpCapabilities;
import oracle.dbtools.mcp.McpMessages;
import oracle.dbtools.mcp.api.Mcp;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.query.mcp.QueryUtils;

public class ListAgentsTool implements Mcp.Feature {
  @Override
  public void configure(Mcp.Definition definition) {
    McpServer.SingleSessionSyncSpecification specification = definition.specification();
    // Unlike the other agent tools, the name and title are locals; the lambda can still capture
    // them because they are never reassigned.
    String toolName = "list_agents";
    String toolTitle = "List Agents";
    Tool tool = 
        Tool.builder().name(toolName).title(toolTitle).annotations(toolAnnotations(toolTitle, true, false, true, false)).description("list all agents in the connected database").inputSchema(Schemas.getSchema(SchemaName.LIST_AGENTS_SCHEMA)).build();
    specification.toolCall(tool, (exchange, args) -> {
      try {
        // Uses a new context when the definition has none, so the null-connection check below
        // covers that case.
        ScriptRunnerContext ctx = definition.find(ScriptRunnerContext.class).orElseGet(ScriptRunnerContext::new);

        // Only model is read, since listing needs no other arguments; it is used solely for the
        // log entry.
        String model = optionalArgument(args.arguments(), "model", MODEL_DEFAULT_VALUE);

        if (ctx.getCurrentConnection() == null) {
          List<Content> errorContent = List.of(new TextContent(McpMessages.getString("AGENTS_NOT_CONNECTED")));
          return new CallToolResult(errorContent, true, null, null);
        }

        mcpLogs(ctx, toolName, model, exchange.getClientInfo().name(), McpCapabilities.TOOL,
                McpMessages.getString("LIST_IN_DB_AGENTS"));

        // Receives the whole context rather than just its connection, unlike the other agent
        // calls.
        String agents = QueryUtils.listAgents(ctx);
        List<Content> metadata = new ArrayList<>();
 
        // A null or empty listing is replaced by the NO_AGENTS_FOUND message, so a successful
        // result always carries exactly one text item.
        if ((agents != null) && !agents.isEmpty()) {
            metadata.add(new TextContent(agents));
          } else {
            metadata.add(new TextContent(McpMessages.getString("NO_AGENTS_FOUND")));
        }

        // Returned with the error flag false in both branches; an empty listing counts as success,
        // not an error.
        return new CallToolResult(metadata, false, null, null);

      } catch (Exception e) {
        // Failures from listing or logging are returned as MCP_ERROR text with the error flag set.
        List<Content> errorContent = List.of(new TextContent(McpMessages.format("MCP_ERROR", e.getLocalizedMessage())));
        return new CallToolResult(errorContent, true, null, null);
      }
    });
  }

  @Override public boolean isEnabled() {
    // Turned on and off by the same mcp/agents flag as the other agent tools.
    return FeatureFlag.of("mcp", "agents").isEnabled();
  }
}
