/*
 * Registers an MCP tool that returns a description of a named agent, read through the current
 * database connection. Each call resolves a ScriptRunnerContext, reads agent_name and an optional
 * model, and refuses to run without a connection. It logs the request and returns the text from
 * QueryUtils.describeAgent as the sole content item. Failures of any step come back as a single
 * error text with the error flag set.
 */
package oracle.dbtools.extension.mcp.tools.agents;

import static oracle.dbtools.extension.mcp.tools.ToolAnnotationSupport.toolAnnotations;
import static oracle.dbtools.extension.mcp.utils.McpUtils.MODEL_DEFAULT_VALUE;
import static oracle.dbtools.extension.mcp.utils.McpUtils.mcpLogs;
import static oracle.dbtools.extension.mcp.utils.McpUtils.optionalArgument;
import static oracle.dbtools.extension.mcp.utils.McpUtils.requiredArgument;

import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.spec.McpSchema.CallToolResult;
import io.modelcontextprotocol.spec.McpSchema.Content;
import io.modelcontextprotocol.spec.McpSchema.TextContent;
import io.modelcontextprotocol.spec.McpSchema.Tool;

import java.util.List;

import oracle.dbtools.core.feature.flags.FeatureFlag;
import oracle.dbtools.extension.mcp.schemas.Schemas;
import oracle.dbtools.extension.mcp.schemas.Schemas.SchemaName;
import oracle.dbtools.extension.mcp.utils.McpUtils.McpCapabilities;
import oracle.dbtools.mcp.McpMessages;
import oracle.dbtools.mcp.api.Mcp;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.query.mcp.QueryUtils;

public class DescribeAgentTool implements Mcp.Feature {
  final String toolName = "describe_agent";
  final String toolTitle = "Describe Agent";
  final String toolDesc = "Describe an Agent by Name";

  @Override
  public void configure(Mcp.Definition definition) {
    McpServer.SingleSessionSyncSpecification specification = definition.specification();
    Tool tool = Tool.builder()
        .name(toolName)
        .title(toolTitle)
        .annotations(toolAnnotations(toolTitle, true, false, true, false))
        .description(toolDesc)
        .inputSchema(Schemas.getSchema(SchemaName.DESCRIBE_AGENT_SCHEMA))
        .build();
    specification.toolCall(tool, (exchange, args) -> {
      try {
        // If the definition supplies no context, a fresh one is used, and the null-connection
        // check then decides the outcome.
        ScriptRunnerContext ctx = definition
              .find(ScriptRunnerContext.class)
              .orElseGet(ScriptRunnerContext::new);

        // Retrieve and check inputs
        String agentName = requiredArgument(args.arguments(), "agent_name");
        // The model value reaches only mcpLogs and has no effect on the description produced.
        String model = optionalArgument(args.arguments(), "model", MODEL_DEFAULT_VALUE);

        // Checked after argument parsing, so a bad argument and a missing connection are reported
        // by different paths.
        if (ctx.getCurrentConnection() == null) {
          List<Content> errorContent = List.of(new TextContent(McpMessages.getString("AGENTS_NOT_CONNECTED")));
          return new CallToolResult(errorContent, true, null, null);
        }

        mcpLogs(ctx, toolName, model, exchange.getClientInfo().name(), McpCapabilities.TOOL,
                McpMessages.format("AGENT_LOG_DESCRIBE", agentName));

        // The returned string is passed to the client verbatim, with no trimming or fallback for
        // an empty result.
        String output = QueryUtils.describeAgent(ctx.getCurrentConnection(), agentName);

        // A single text item with the error flag false; the two nulls leave the remaining result
        // fields empty.
        return new CallToolResult(
          List.of(new TextContent(output)), false, null, null);

      } catch (Exception e) {
          // Any exception, including one from describeAgent, is reduced to its localized message
          // inside the MCP_ERROR text.
          List<Content> errorContent = List.of(new TextContent(McpMessages.format("MCP_ERROR", e.getLocalizedMessage())));
          return new CallToolResult(errorContent, true, null, null);
      }

    });
  }

  @Override
  public boolean isEnabled() {
    // Enabled only while the mcp/agents feature flag is on, like the other agent tools.
    return FeatureFlag.of("mcp", "agents").isEnabled();
  } 
}
