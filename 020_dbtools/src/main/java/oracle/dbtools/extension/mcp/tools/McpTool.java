package oracle.dbtools.extension.mcp.tools;

import io.modelcontextprotocol.server.McpServerFeatures;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * A tool that works on the shell context it is made for.
 */
public interface McpTool {
    /**
     * Each call makes a tool bound to the given context.
     */
    McpServerFeatures.SyncToolSpecification create(ScriptRunnerContext ctx);
}
