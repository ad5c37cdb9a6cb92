/*
 * Builds the connection_helper prompt, which takes no arguments and returns a single user message.
 * That message tells the model the order of tool calls: list the saved connections, connect by
 * name, read the schema information, run SQL or shell commands, and disconnect.
 */
package oracle.dbtools.extension.mcp.prompts;

import io.modelcontextprotocol.server.McpServerFeatures;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.List;

/**
 * Prompt that walks a model through finding a saved connection and connecting to it.
 */
public class ConnectionHelper {

    public static final String NAME = "connection_helper";
    private static final String DESCRIPTION = "Guides the model through listing the saved connections and connecting to one.";

    /**
     * The tool names in this text have to match the names the tools register, or the prompt would
     * send the model to tools that do not exist.
     */
    private static final String TEXT = """
            To work with an Oracle database through this server:
            1. Call `connections_list` to get the names of the saved connections (show_details=true also shows user and connect string).
            2. Call `connect` with `connection_name` set to one of those names; names are case-sensitive.
            3. If the connection you need is not saved, ask the user to create it in SQLcl:
                 conn -save <name> -savepwd <user>/<password>@<connect_string>
            4. After connecting, call `schema_information` before writing SQL, then `sql_run` for SQL and `sqlcl_run` for SQLcl commands.
            5. Call `disconnect` when done.
            """;

    public McpServerFeatures.SyncPromptSpecification create() {
        McpSchema.Prompt prompt = new McpSchema.Prompt(NAME, "Connection Helper", DESCRIPTION, List.of());
        // The exchange and request are ignored, so every get returns the same description and
        // text.
        return new McpServerFeatures.SyncPromptSpecification(prompt, (exchange, request) ->
                new McpSchema.GetPromptResult(DESCRIPTION,
                        List.of(new McpSchema.PromptMessage(McpSchema.Role.USER, new McpSchema.TextContent(TEXT)))));
    }
}
