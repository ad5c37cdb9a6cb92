/*
 * Starts an MCP server over stdio but leaves tool and prompt setup to a generic container instead
 * of listing them itself. The constructor builds the stdio transport, then hands it to
 * McpContainer's builder together with the builder's service lookup, its close hooks and a
 * configuration callback, and calls loadFeatures before build. close() forwards to that container,
 * which this class owns.
 */
package oracle.dbtools.mcp.container;

import io.modelcontextprotocol.json.McpJsonDefaults;
import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.server.transport.StdioServerTransportProvider;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.Date;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.extension.SQLCLServices;
import oracle.dbtools.mcp.api.Mcp;

/**
 * Creates and owns a stdio MCP server.
 *
 * <p>The container sets up the stdio transport and configures the server through an {@link Mcp.Definition}
 * registration before loading the available features.</p>
 */
public class McpStdioContainer implements Mcp.Stdio {

    private final Mcp.Container delegate;

    private McpStdioContainer(McpStdioContainer.Builder builder) {
        // Turns off the transport's logger before the transport exists, and writes the banner to
        // standard error, away from the protocol output stream.
        Logger.getLogger("io.modelcontextprotocol.server.transport.StdioServerTransportProvider").setLevel(Level.OFF);
        System.err.println("---------- MCP SERVER STARTUP ----------");
        System.err.println("MCP Server started successfully on " + new Date());
        System.err.println("Press Ctrl+C to stop the server");
        System.err.println("----------------------------------------");

        SQLCLServices.getInstance().registerServices();

        StdioServerTransportProvider transportProvider = new StdioServerTransportProvider(
                builder.find(McpJsonMapper.class).orElseGet(McpJsonDefaults::getMapper), builder.input(),
                builder.output());

        Runnable onClose = () -> builder.onClose().forEach(Runnable::run);

        // Passing builder::find lets the container resolve further services from the same store.
        // configureServer is registered before loadFeatures, so server info and capabilities are
        // supplied as a registration ahead of the loaded features.
        delegate = McpContainer.builder(builder::find, transportProvider).onClose(onClose).register(this::configureServer)
                .loadFeatures()
                .build();
    }

    private void configureServer(Mcp.Definition definition) {
        // Declares resources with subscribe and list-changed support, tools and prompts with
        // list-changed notices, and logging.
        definition.specification()
                .serverInfo(McpServerInfo.create())
                .capabilities(McpSchema.ServerCapabilities.builder()
                        .resources(true, true)
                        .tools(true)
                        .prompts(true)
                        .logging()
                        .build());
    }

    public static McpStdioContainer.Builder builder() {
        return new McpStdioContainer.Builder();
    }

    public static class Builder extends Mcp.Stdio.Builder {
        /**
         * Type-keyed service store; find is handed to the container as a method reference, so
         * services set here stay visible to it.
         */
        private final Services services = Services.of();

        private Builder() {
        }

        @Override
        public <T> McpStdioContainer.Builder set(Class<T> serviceType, T service) {
            services.set(serviceType, service);
            return this;
        }

        @Override
        protected McpStdioContainer newContainer() {
            return new McpStdioContainer(this);
        }

        @Override
        public <T> Optional<T> find(Class<T> service) {
            return services.find(service);
        }
    }

    /**
     * Closes the underlying container.
     */
    @Override
    public void close() {
        delegate.close();
    }
}
