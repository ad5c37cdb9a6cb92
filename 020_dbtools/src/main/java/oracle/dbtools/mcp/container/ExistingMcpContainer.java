/*
 * Starts an MCP server over stdio with a fixed set of five SQLcl tools and one prompt, registered
 * directly on a synchronous server. The Builder stores optional services by type. The constructor
 * reads a JSON mapper and a script context from those services, falling back to defaults, then
 * builds the transport and the server at once. The transport is wrapped in a close watcher whose
 * callback runs the builder's close hooks at most once, while close() only closes the sync server.
 */
package oracle.dbtools.mcp.container;

import io.modelcontextprotocol.json.McpJsonDefaults;
import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpSyncServer;
import io.modelcontextprotocol.server.transport.StdioServerTransportProvider;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.Date;
import java.util.Optional;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.extension.SQLCLServices;
import oracle.dbtools.extension.mcp.prompts.ConnectionHelper;
import oracle.dbtools.extension.mcp.tools.ConnectTool;
import oracle.dbtools.extension.mcp.tools.DisconnectTool;
import oracle.dbtools.extension.mcp.tools.ListConnectionsTool;
import oracle.dbtools.extension.mcp.tools.RunSqlCLTool;
import oracle.dbtools.extension.mcp.tools.RunSqlTool;
import oracle.dbtools.mcp.api.Mcp;
import oracle.dbtools.mcp.api.TransportCloseWatcher;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Stdio MCP container that registers the built-in SQLcl tools and prompts directly on a sync server.
 */
public class ExistingMcpContainer implements Mcp.Stdio {

  private final McpSyncServer syncServer;
  /**
   * Guards shutdown so the close hooks run a single time, even if the watcher fires more than once
   * or from several threads.
   */
  private final AtomicBoolean closed = new AtomicBoolean();
  private final Runnable onClose;

  public ExistingMcpContainer(ExistingMcpContainer.Builder builder) {
    // Silences the stdio transport's own logger before the transport is created.
    Logger.getLogger("io.modelcontextprotocol.server.transport.StdioServerTransportProvider").setLevel(Level.OFF);
    // The banner goes to standard error rather than to the builder's output stream, which the
    // transport uses for protocol messages.
    System.err.println("---------- MCP SERVER STARTUP ----------");
    System.err.println("MCP Server started successfully on " + new Date());
    System.err.println("Press Ctrl+C to stop the server");
    System.err.println("----------------------------------------");

    SQLCLServices.getInstance().registerServices();

    TransportCloseWatcher transportProvider = TransportCloseWatcher.of(new StdioServerTransportProvider(
        builder.find(McpJsonMapper.class).orElseGet(McpJsonDefaults::getMapper), builder.input(), builder.output()));

    // builder.onClose() is called when this hook runs, not while the constructor runs.
    onClose = () -> builder.onClose().forEach(Runnable::run);
    transportProvider.onClose(this::shutdown);

    // All five tools are created with this single context; if the builder holds none, a fresh
    // ScriptRunnerContext is used.
    ScriptRunnerContext ctx = builder.find(ScriptRunnerContext.class).orElseGet(ScriptRunnerContext::new);

    // In the MCP SDK's capability builder, resources(true, true) declares subscribe and
    // list-changed support, and tools(true) and prompts(true) declare list-changed notices.
    syncServer = McpServer.sync(transportProvider)
        .serverInfo(McpServerInfo.create())
        .capabilities(McpSchema.ServerCapabilities.builder()
            .resources(true, true)
            .tools(true)
            .prompts(true)
            .logging()
            .build())
        .tools(
            new RunSqlTool().create(ctx),
            new ListConnectionsTool().create(ctx),
            new ConnectTool().create(ctx),
            new DisconnectTool().create(ctx),
            new RunSqlCLTool().create(ctx))
        .prompts(new ConnectionHelper().create())
        .build();
  }

  public static ExistingMcpContainer.Builder builder() {
    return new ExistingMcpContainer.Builder();
  }

  private void shutdown() {
    // compareAndSet flips the flag from false to true for the first caller only, so any later call
    // skips the hooks.
    if (closed.compareAndSet(false, true)) {
      onClose.run();
    }
  }

  @Override
  public void close() {
    // Closes the server only; the close hooks run through shutdown, when the watcher invokes the
    // callback registered in the constructor.
    syncServer.close();
  }

  public static class Builder extends Mcp.Stdio.Builder {
    /**
     * Type-keyed store behind set and find; the constructor reads the JSON mapper and the script
     * context from it.
     */
    private final Services services = Services.of();

    private Builder() {
    }

    @Override
    protected ExistingMcpContainer newContainer() {
      return new ExistingMcpContainer(this);
    }

    @Override
    public <T> ExistingMcpContainer.Builder set(Class<T> serviceType, T service) {
      services.set(serviceType, service);
      return this;
    }

    @Override
    public <T> Optional<T> find(Class<T> service) {
      return services.find(service);
    }
  }
}
