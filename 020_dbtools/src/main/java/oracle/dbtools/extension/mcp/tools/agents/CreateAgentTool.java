/*
 * Registers an MCP tool that stores a new agent definition through the current database
 * connection. configure builds the tool metadata around a named input schema and attaches a
 * handler. On each call the handler resolves a ScriptRunnerContext, reads agent_name, agent_spec
 * and an optional model, and stops early if there is no connection. Otherwise it logs the request
 * and hands the name and spec to QueryUtils.createAgent. Any Exception inside the handler is
 * returned as an error result instead of propagating, and isEnabled ties the tool to the
 * mcp/agents feature flag.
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

public class CreateAgentTool implements Mcp.Feature {
  /**
   * Serves both as the registered tool name and as the tool label in the log entry written on each
   * call.
   */
  final String toolName = "create_agent";
  final String toolTitle = "Create an Agent";
  /**
   * Sent to clients only as the tool description; the handler never parses or checks this text.
   */
  final String description = """
Creates a new AI agent based on an agent specification that conforms to the
Oracle Open Agent Specification (Agent Spec) v26.1.0. Agent Spec is a
framework\u2011agnostic JSON configuration language for defining the components,
behavior, and capabilities of an agent or multi\u2011agent system, enabling the
agent to be portable, reusable, and executable across compatible runtimes
and frameworks. The tool validates the provided JSON spec against the
Agent Spec schema and registers the defined agent for use in workflows,
execution contexts, or API invocations.

Arguments:
  toolName (String):
    A unique identifier for the agent being created. This name is used to
    reference the agent in subsequent calls, logs, and execution contexts.
    Use a clear, descriptive format (e.g., kebab\u2011case or snake_case) to
    ensure it is easily distinguishable.

  agentSpecJson (String):
    A JSON document representing the agent definition that follows the
    Open Agent Specification schema. The specification describes
    core agent metadata (name, description, id), inputs/outputs, system
    prompts, LLM configuration, tool integrations, and any workflow or
    behavior definitions. This document must be valid JSON and conform
    to the Agent Spec requirements.

Returns:
  On success: a confirmation that the agent has been created, including
  identifying information about the agent.
  On error: a structured response indicating validation or registration
  failures, including details about schema mismatches or required fields.

The Oracle Open Agent Specification enables consistent definition and
reuse of agents and agentic systems across different frameworks and
runtimes by using a standardized, versioned schema.""";

  @Override
  public void configure(Mcp.Definition definition) {
    McpServer.SingleSessionSyncSpecification specification = definition.specification();
    Tool tool = Tool.builder()
        .name(toolName)
        .title(toolTitle)
        .annotations(toolAnnotations(toolTitle, false, false, false, false))
        .description(description)
        .inputSchema(Schemas.getSchema(SchemaName.CREATE_AGENT_SCHEMA))
        .build();
    // The lambda runs once per client call, so the context and its connection are looked up fresh
    // every time rather than cached at configure time.
    specification.toolCall(tool, (exchange, args) -> {
      try {
        // Falls back to a new ScriptRunnerContext when the definition holds none, so ctx is never
        // null; the connection check below decides whether work proceeds.
        ScriptRunnerContext ctx = definition
              .find(ScriptRunnerContext.class)
              .orElseGet(ScriptRunnerContext::new);

        // Retrieve and check inputs
        String agentName = requiredArgument(args.arguments(), "agent_name");
        // Arguments are read before the connection check, so anything requiredArgument throws
        // reaches the catch block even when no connection is open.
        String agentSpec = requiredArgument(args.arguments(), "agent_spec");
        // model feeds only the log entry; createAgent never receives it.
        String model = optionalArgument(args.arguments(), "model", MODEL_DEFAULT_VALUE);

        // Without a connection the call ends here with the error flag set, before anything is
        // logged or sent to the database.
        if (ctx.getCurrentConnection() == null) {
          List<Content> errorContent = List.of(new TextContent(McpMessages.getString("AGENTS_NOT_CONNECTED")));
          return new CallToolResult(errorContent, true, null, null);
        }

        // Logging comes before createAgent, so an attempt is recorded even when creation then
        // fails.
        mcpLogs(ctx, toolName, model, exchange.getClientInfo().name(), McpCapabilities.TOOL,
                McpMessages.format("AGENT_LOG_CREATE", agentName));
        
        // The spec string is passed on unchanged, and an exception from this call lands in the
        // catch below.
        QueryUtils.createAgent(ctx.getCurrentConnection(), agentName, agentSpec);

        return new CallToolResult(
          List.of(new TextContent(McpMessages.format("AGENT_CREATED", agentName))), false, null, null);

      } catch (Exception e) {
          // Every exception becomes an error result whose text is the MCP_ERROR message filled
          // with the exception's localized message.
          List<Content> errorContent = List.of(new TextContent(McpMessages.format("MCP_ERROR", e.getLocalizedMessage())));
          return new CallToolResult(errorContent, true, null, null);
      }

    });
  }

  @Override
  public boolean isEnabled() {
    // All five agent tools read this same flag, so they are switched on and off together.
    return FeatureFlag.of("mcp", "agents").isEnabled();
  }  
}
