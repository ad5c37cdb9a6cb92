/*
 * Registers one MCP prompt that asks a model to design and build an ORDS REST API. configure
 * builds the prompt descriptor with a single optional goal argument and registers a sync handler
 * for it. Each get-prompt request loads the markdown template, substitutes the goal into it and
 * returns the text as one user message. A runtime failure during that work instead returns an
 * assistant message carrying the error text.
 */
package oracle.dbtools.extension.mcp.prompts;

import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;
import java.util.Map;

import oracle.dbtools.extension.mcp.resources.MCPResourceUtility;
import oracle.dbtools.mcp.McpMessages;
import oracle.dbtools.mcp.api.Mcp;

/**
 * Prompt that guides a model through designing and creating an ORDS REST API for the user's goal,
 * from the template {@value #TEMPLATE} with {@code ${goal}} filled in.
 */
public class DevelopOrdsRestApiPrompt implements Mcp.Feature {

    public static final String NAME = "develop_ords_rest_api";
    static final String TEMPLATE = "oracle/dbtools/mcp/prompts/develop_ords_rest_api.md";
    private static final String GOAL = "goal";

    @Override
    public void configure(Mcp.Definition definition) {
        // The final false in the argument marks goal as not required, so a request may leave it
        // out.
        McpSchema.Prompt prompt = new McpSchema.Prompt(NAME,
                McpMessages.getString(McpMessages.ORDS_REST_API_PROMPT_TITLE),
                McpMessages.getString(McpMessages.ORDS_REST_API_PROMPT_DESCRIPTION),
                List.of(new McpSchema.PromptArgument(GOAL,
                        McpMessages.getString(McpMessages.ORDS_REST_API_PROMPT_GOAL_ARG_DESCRIPTION), false)));
        definition.specification().prompts(new io.modelcontextprotocol.server.McpServerFeatures.SyncPromptSpecification(
                prompt, (exchange, request) -> {
                    try {
                        String template = MCPResourceUtility.loadResourceFile(TEMPLATE);
                        // A request sent without arguments gets an empty map, so the lookup below
                        // never runs on a null map.
                        Map<String, Object> args = request.arguments() == null ? Map.of() : request.arguments();
                        Object goal = args.get(GOAL);
                        // Every ${goal} occurrence is replaced literally, with no regex. A missing
                        // goal becomes empty text, and a non-string value goes through
                        // String.valueOf, so 42 becomes "42".
                        String text = template.replace("${goal}", goal == null ? "" : String.valueOf(goal));
                        return new McpSchema.GetPromptResult(prompt.description(),
                                List.of(new McpSchema.PromptMessage(McpSchema.Role.USER, new McpSchema.TextContent(text))));
                    } catch (RuntimeException e) {
                        // A failure to load or fill the template becomes an ordinary prompt result
                        // with a localized error title, instead of an exception reaching the
                        // server.
                        return new McpSchema.GetPromptResult(
                                McpMessages.getString(McpMessages.ORDS_REST_API_PROMPT_ERROR_TITLE),
                                List.of(new McpSchema.PromptMessage(McpSchema.Role.ASSISTANT, new McpSchema.TextContent(
                                        McpMessages.format(McpMessages.UNABLE_TO_LOAD_PROMPT_TEMPLATE_WITH_ERROR,
                                                e.getLocalizedMessage())))));
                    }
                }));
    }
}
