package oracle.dbtools.mcp.container;

import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.server.McpSyncServer;
import io.modelcontextprotocol.spec.McpServerTransportProvider;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.mcp.api.Mcp;
import oracle.dbtools.mcp.api.TransportCloseWatcher;

/**
 * A sync MCP server on a transport, defined by registration hooks and by the {@link Mcp.Feature}s
 * the service loader finds. The close callbacks run once, when the transport closes or the
 * container is closed.
 */
public final class McpContainer implements Mcp.Container {

    private static final Logger LOGGER = Logger.getLogger(McpContainer.class.getName());

    /** Looks up the services offered to the features. */
    @FunctionalInterface
    public interface ServiceFinder {
        <T> Optional<T> find(Class<T> service);
    }

    private final McpSyncServer server;
    private final Runnable onClose;
    private final AtomicBoolean closed = new AtomicBoolean();

    private McpContainer(Builder builder) {
        this.onClose = builder.onClose;
        // Wrapping lets the container learn when the client ends the session, not only when close
        // is called.
        TransportCloseWatcher transport = TransportCloseWatcher.of(builder.transport);
        transport.onClose(this::runOnClose);

        McpServer.SingleSessionSyncSpecification specification = McpServer.sync(transport);
        // the tools check their own arguments and answer with their own messages
        specification.validateToolInputs(false);
        Mcp.Definition definition = new Mcp.Definition() {
            @Override
            public McpServer.SingleSessionSyncSpecification specification() {
                return specification;
            }

            @Override
            public <T> Optional<T> find(Class<T> service) {
                // The builder's finder is asked on each lookup, not once at build time.
                return builder.finder.find(service);
            }
        };
        // Hooks run in the order added and before any loaded feature, so a feature sees what the
        // hooks registered.
        for (Consumer<Mcp.Definition> registration : builder.registrations) {
            registration.accept(definition);
        }
        if (builder.loadFeatures) {
            // Features come from this class's loader, so only those visible to it are found, in
            // the service loader's order.
            for (Mcp.Feature feature : ServiceLoader.load(Mcp.Feature.class, McpContainer.class.getClassLoader())) {
                if (feature.isEnabled()) {
                    try {
                        // Only RuntimeException is caught; an Error from a feature ends the build.
                        feature.configure(definition);
                    } catch (RuntimeException e) {
                        // one broken feature leaves the others in service
                        LOGGER.log(Level.WARNING, "MCP feature " + feature.getClass().getName() + " not loaded: "
                                + e.getLocalizedMessage(), e);
                    }
                }
            }
        }
        // Built only after every hook and feature has configured the specification.
        server = specification.build();
    }

    public static Builder builder(ServiceFinder finder, McpServerTransportProvider transport) {
        return new Builder(finder, transport);
    }

    private void runOnClose() {
        // Both the transport closing and close() land here; the flag keeps the callback to one run
        // whichever comes first or if both do.
        if (closed.compareAndSet(false, true)) {
            onClose.run();
        }
    }

    @Override
    public void close() {
        try {
            // If closing the server also closes the transport, runOnClose is reached twice; the
            // flag above keeps it to one run, and finally keeps it running when the server's close
            // throws.
            server.close();
        } finally {
            runOnClose();
        }
    }

    public static final class Builder {
        private final ServiceFinder finder;
        private final McpServerTransportProvider transport;
        private final List<Consumer<Mcp.Definition>> registrations = new ArrayList<>();
        /**
         * A no-op default, so runOnClose never needs a null check.
         */
        private Runnable onClose = () -> {
        };
        /**
         * Off unless loadFeatures() is called; then only the registration hooks define the server.
         */
        private boolean loadFeatures;

        private Builder(ServiceFinder finder, McpServerTransportProvider transport) {
            this.finder = Objects.requireNonNull(finder);
            this.transport = Objects.requireNonNull(transport);
        }

        /** Runs when the transport closes or the container is closed, once. */
        public Builder onClose(Runnable onClose) {
            this.onClose = Objects.requireNonNull(onClose);
            return this;
        }

        /** Adds a hook that configures the server definition before the features do. */
        public Builder register(Consumer<Mcp.Definition> registration) {
            registrations.add(Objects.requireNonNull(registration));
            return this;
        }

        /** Lets every enabled {@link Mcp.Feature} on the class path configure the server too. */
        public Builder loadFeatures() {
            this.loadFeatures = true;
            return this;
        }

        public McpContainer build() {
            return new McpContainer(this);
        }
    }
}
