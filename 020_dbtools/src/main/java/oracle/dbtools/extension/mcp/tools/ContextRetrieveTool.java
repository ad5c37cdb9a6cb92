/*
 * Registers the "context_retrieve" tool, whose handler runs a vector-search retrieval against the
 * current connection and returns the aggregated matching text. On each call the handler resolves
 * the ScriptRunnerContext from the definition, requires an open connection, loads the embedding
 * model configuration, then calls ContextRetrievalService.retrieve. The number of matched tables
 * and results is logged. No matching tables or zero results are returned as error results with an
 * explanatory message, and checked RAG, SQL and audit exceptions become MCP_ERROR results.
 */
package oracle.dbtools.extension.mcp.tools;

import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.spec.McpSchema;
import io.modelcontextprotocol.spec.McpSchema.CallToolResult;
import io.modelcontextprotocol.spec.McpSchema.TextContent;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import oracle.dbtools.extension.mcp.exceptions.AuditTableException;
import oracle.dbtools.extension.mcp.schemas.Schemas;
import oracle.dbtools.extension.mcp.utils.McpUtils;
import oracle.dbtools.mcp.McpMessages;
import oracle.dbtools.mcp.api.Mcp;
import oracle.dbtools.rag.core.ContextRetrievalResult;
import oracle.dbtools.rag.core.ContextRetrievalService;
import oracle.dbtools.rag.core.config.EmbeddingModelConfig;
import oracle.dbtools.rag.core.config.ModelConfigFile;
import oracle.dbtools.rag.core.config.ModelsConfigManager;
import oracle.dbtools.rag.exceptions.ConfigurationMissingException;
import oracle.dbtools.rag.exceptions.EmbeddingStoreException;
import oracle.dbtools.rag.exceptions.ModelConfigPersistenceException;
import oracle.dbtools.rag.utils.ConnectionContextDataSource;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Thin adapter exposing {@link ContextRetrievalService} as a tool for the MCP
 * surface. This class only handles:
 *
 * <ul>
 *   <li>tool registration (name, annotations, schema, instructions)
 *   <li>argument extraction (concise_user_prompt, model)
 *   <li>user-facing response shaping (log + CallToolResult)
 *   <li>translating RAG domain exceptions into MCP error results
 * </ul>
 */
public class ContextRetrieveTool implements Mcp.Feature {

	/**
	 * Used both as the registered tool name and as the tool name written to the log.
	 */
	private final String TOOL_NAME="context_retrieve";
	private static final String TOOL_TITLE = "Retrieve Context";

	@Override
	public void configure(Mcp.Definition definition) {
		McpServer.SingleSessionSyncSpecification specification = definition.specification();
		String name = TOOL_NAME;
		String title = TOOL_TITLE;
		String description = "This tool retrieves relevant context from vector tables in the currently active database connection using Vector Search.\n"
				+ "It accepts a concise, keyword-focused semantic query distilled from the user's raw input "
				+ "not the exact question phrasing. Strip question structure, filler words, and stop words. "
				+ "The tool uses this concise semantic query to capture key entities, topic, and requested attributes, "
				+ "then performs vector-based retrieval to return the most relevant contextual matches.\n"
				+ "If no active connection exists, it prompts the user to connect using the connect tool.\n"
				+ "Note: This tool requires a database connection.\n";

		// Define the tool schema
		final McpSchema.Tool tool = McpSchema.Tool.builder()
				.name(name)
				.annotations(ToolAnnotationSupport.toolAnnotations(title, true, false, true, false))
				.description(description)
				.inputSchema(Schemas.getSchema(Schemas.SchemaName.CONTEXT_RETRIEVE_SCHEMA))
				.build();
		// The lambda is the tool-call handler; returning early from it ends the call with that
		// result.
		specification.toolCall(tool, (exchange, args) -> {

			List<McpSchema.Content> contents = new ArrayList<>();
			try {
				// Falls back to a newly constructed context when the definition has no
				// ScriptRunnerContext registered.
				ScriptRunnerContext ctx = definition.find(ScriptRunnerContext.class)
						.orElseGet(ScriptRunnerContext::new);
				Map<String, Object> arguments = args.arguments();
				String model = McpUtils.optionalArgument(arguments, "model", McpUtils.MODEL_DEFAULT_VALUE);
				String conciseUserPrompt = McpUtils.requiredArgument(arguments, "concise_user_prompt");
				String mcp_client = exchange.getClientInfo().name();

				// A missing connection is reported as an error result before any configuration is
				// loaded or any query runs.
				if (ctx.getCurrentConnection() == null) {
					return new CallToolResult(Collections.singletonList(new TextContent(McpMessages.getString("NOT_CONNECTED"))), true, null, null);
				}

				// The model configuration is reloaded on every call, so configuration changes take
				// effect without re-registering the tool.
				ModelConfigFile config = ModelsConfigManager.loadConfig();
				EmbeddingModelConfig embeddingModelConfig = config.getEmbeddingModel();
				// An embedding model must be configured before retrieval can run
				if (embeddingModelConfig == null) {
					throw new ConfigurationMissingException(
							McpMessages.getString("EMBEDDING_CONFIG_MISSING_FOR_CONTEXT_RETRIEVAL"));
				}

				ContextRetrievalResult retrievalResult = ContextRetrievalService.retrieve(
						ConnectionContextDataSource.of(ctx),
						conciseUserPrompt,
						embeddingModelConfig);

				// These are the embedding tables the service selected for this model; an empty
				// list means nothing can be searched.
				List<String> filteredEmbeddingTables = retrievalResult.matchedEmbeddingTables();
				// The no-tables case is still logged, with both counts set to 0, before the error
				// result is returned.
				if (filteredEmbeddingTables.isEmpty()) {
					McpUtils.mcpLogs(ctx, TOOL_NAME, model, mcp_client, McpUtils.McpCapabilities.TOOL,
							McpMessages.format("CONTEXT_RETRIEVAL_LOG_MESSAGE", 0, 0));
					// The message receives the empty table list and the model fingerprint, so the
					// user can see which model had no matching tables.
					return new CallToolResult(
							Collections.singletonList(new TextContent(McpMessages.format(
									"NO_CONTEXT_FOUND_NO_MATCHING_TABLES",
									filteredEmbeddingTables,
									retrievalResult.modelFingerprint()))),
							true, null, null);
				}

				// For example, two matched tables and seven results produce a log message
				// formatted with 2 and 7.
				String logMessage = McpMessages.format("CONTEXT_RETRIEVAL_LOG_MESSAGE",
						filteredEmbeddingTables.size(),
						retrievalResult.resultCount());
				McpUtils.mcpLogs(ctx, TOOL_NAME, model, mcp_client, McpUtils.McpCapabilities.TOOL, logMessage);

				// Tables matched but no rows came back; this is also reported as an error, listing
				// the tables searched.
				if (retrievalResult.resultCount() == 0) {
					return new CallToolResult(
							Collections.singletonList(new TextContent(McpMessages.format(
									"NO_CONTEXT_FOUND_NO_RESULTS",
									filteredEmbeddingTables))),
							true, null, null);
				}

				// On success the whole response is the single aggregated text produced by the
				// service.
				contents.add(new TextContent(retrievalResult.aggregatedText()));
			} catch (SQLException | ConfigurationMissingException
					| ModelConfigPersistenceException | EmbeddingStoreException
					| AuditTableException e) {
				// Error flag true; only the exception's localized message reaches the client.
				return new CallToolResult(
						Collections.singletonList(new TextContent(McpMessages.format("MCP_ERROR", e.getLocalizedMessage()))),
						true, null, null);
			}

			return new CallToolResult(contents, false, null, null);
		});
	}
}
