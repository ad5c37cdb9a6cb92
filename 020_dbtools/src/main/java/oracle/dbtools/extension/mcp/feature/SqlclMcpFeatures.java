/*
 * Registers the shell's core MCP tools and the connection prompt on the server definition. All
 * five tools are created over one shell context, so they share it. The context is taken from the
 * definition when it holds one, and made new otherwise.
 */
package oracle.dbtools.extension.mcp.feature;

import oracle.dbtools.extension.mcp.prompts.ConnectionHelper;
import oracle.dbtools.extension.mcp.tools.ConnectTool;
import oracle.dbtools.extension.mcp.tools.DisconnectTool;
import oracle.dbtools.extension.mcp.tools.ListConnectionsTool;
import oracle.dbtools.extension.mcp.tools.RunSqlCLTool;
import oracle.dbtools.extension.mcp.tools.RunSqlTool;
import oracle.dbtools.mcp.api.Mcp;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * The shell's core tools (sql_run, connections_list, connect, disconnect, sqlcl_run) and the
 * connection prompt, all working on the container's shell context.
 */
public class SqlclMcpFeatures implements Mcp.Feature {

    @Override
    public void configure(Mcp.Definition definition) {
        // A context made here is not added to the definition; only the tools created below hold
        // it.
        ScriptRunnerContext ctx = definition.find(ScriptRunnerContext.class).orElseGet(ScriptRunnerContext::new);
        definition.specification()
                .tools(new RunSqlTool().create(ctx),
                        new ListConnectionsTool().create(ctx),
                        new ConnectTool().create(ctx),
                        new DisconnectTool().create(ctx),
                        new RunSqlCLTool().create(ctx))
                .prompts(new ConnectionHelper().create());
    }
}
