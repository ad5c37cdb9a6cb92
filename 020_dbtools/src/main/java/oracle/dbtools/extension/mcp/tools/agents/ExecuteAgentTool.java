/*
 * Registers an MCP tool that runs a named agent through the current database connection and
 * returns its output. Each call resolves a ScriptRunnerContext, requires agent_name and inputs,
 * reads an optional model, and stops with an error result if there is no connection. It logs the
 * request, passes the name and inputs to QueryUtils.executeAgent, and returns that output as one
 * text item. Any Exception along the way becomes an error result.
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

public class ExecuteAgentTool implements Mcp.Feature {
  final String toolName = "execute_agent";
  final String toolTitle = "Execute Agent";
  /**
   * Given to clients as the tool description; the handler does not consult this text.
   */
  final String toolDesc = "Executes the specified agent by name against the current connection. " +
    "Accepts an input payload (string/JSON) and an optional model override. Logs the call and " +
    "returns the agent\u2019s output on success, or a structured error if no connection is active or " +
    "execution fails.";


  @Override
  public void configure(Mcp.Definition definition) {
    McpServer.SingleSessionSyncSpecification specification = definition.specification();
    Tool tool = Tool.builder()
        .name(toolName)
        .title(toolTitle)
        .annotations(toolAnnotations(toolTitle, false, true, false, true))
        .description(toolDesc)
        .inputSchema(Schemas.getSchema(SchemaName.EXECUTE_AGENT_SCHEMA))
        .build();
    specification.toolCall(tool, (exchange, args) -> {
      try {
        // Falls back to a new context so ctx is never null; the connection check below then
        // governs whether execution proceeds.
        ScriptRunnerContext ctx = definition
              .find(ScriptRunnerContext.class)
              .orElseGet(ScriptRunnerContext::new);

        // Retrieve and check inputs
        String agentName = requiredArgument(args.arguments(), "agent_name");
        // inputs is forwarded as a plain string, with no JSON parsing here, so its format is left
        // to executeAgent.
        String inputs = requiredArgument(args.arguments(), "inputs");
        // Within this handler, model is written only to the log; executeAgent is called with the
        // name and inputs alone.
        String model = optionalArgument(args.arguments(), "model", MODEL_DEFAULT_VALUE);

        // Ending here skips both the log entry and the execution.
        if (ctx.getCurrentConnection() == null) {
          List<Content> errorContent = List.of(new TextContent(McpMessages.getString("AGENTS_NOT_CONNECTED")));
          return new CallToolResult(errorContent, true, null, null);
        }

        // Logged before executing, so the attempt is recorded even if the agent run then throws.
        mcpLogs(ctx, toolName, model, exchange.getClientInfo().name(), McpCapabilities.TOOL,
                McpMessages.format("AGENT_LOG_EXECUTE", agentName));

        // Runs the agent and returns its raw output, which becomes the whole success payload.
        String output = QueryUtils.executeAgent(ctx.getCurrentConnection(), agentName, inputs);

        return new CallToolResult(
          List.of(new TextContent(output)), false, null, null);

      } catch (Exception e) {
          // Errors from the agent run, argument reading or logging all surface as MCP_ERROR text
          // with the error flag set.
          List<Content> errorContent = List.of(new TextContent(McpMessages.format("MCP_ERROR", e.getLocalizedMessage())));
          return new CallToolResult(errorContent, true, null, null);
      }

    });
  }

  @Override
  public boolean isEnabled() {
    // Shares the mcp/agents feature flag with the rest of the agent tools.
    return FeatureFlag.of("mcp", "agents").isEnabled();
  } 
}
