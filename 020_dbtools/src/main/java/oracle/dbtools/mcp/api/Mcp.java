package oracle.dbtools.mcp.api;

import io.modelcontextprotocol.server.McpServer;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

/**
 * The types an MCP server container is built from: features that configure the server, the
 * definition they configure, and the containers that own a running server.
 */
public final class Mcp {

    private Mcp() {
    }

    /**
     * A piece of the server (tools, prompts, resources) found through the service loader and
     * asked to configure the server definition.
     */
    public interface Feature {
        /**
         * Called once per container build, after the container's own registration hooks.
         */
        void configure(Definition definition);

        /** A disabled feature is skipped when the features are loaded. */
        default boolean isEnabled() {
            return true;
        }
    }

    /** The server being defined, and the services the container offers its features. */
    public interface Definition {
        /**
         * The specification the features add their tools, prompts and resources to; the server is
         * built from it once every feature has run.
         */
        McpServer.SingleSessionSyncSpecification specification();

        <T> Optional<T> find(Class<T> service);
    }

    /** A running server; closing it stops the server. */
    public interface Container extends AutoCloseable {
        /**
         * Narrows AutoCloseable.close to throw no checked exception, so callers need no catch.
         */
        @Override
        void close();
    }

    /** A server container speaking over a pair of byte streams (standard input/output by default). */
    public interface Stdio extends Container {

        abstract class Builder {
            /**
             * The process's standard streams by default; the output stream carries the protocol,
             * so nothing else may be written to it.
             */
            private InputStream input = System.in;
            private OutputStream output = System.out;
            private final List<Runnable> onClose = new ArrayList<>();

            protected Builder() {
            }

            /** Makes the container from the builder's settings. */
            protected abstract Stdio newContainer();

            /** Offers a service (for example the shell's context) to the features. */
            public abstract <T> Builder set(Class<T> serviceType, T service);

            public abstract <T> Optional<T> find(Class<T> service);

            public Builder input(InputStream input) {
                this.input = input;
                return this;
            }

            public Builder output(OutputStream output) {
                this.output = output;
                return this;
            }

            /** Adds a callback run once when the transport closes. */
            public Builder onClose(Runnable callback) {
                onClose.add(callback);
                return this;
            }

            public InputStream input() {
                return input;
            }

            public OutputStream output() {
                return output;
            }

            public List<Runnable> onClose() {
                // A copy, so callbacks added after this call do not reach a container already made
                // from it.
                return List.copyOf(onClose);
            }

            public Stdio build() {
                // Each call makes a new container from the current settings.
                return newContainer();
            }
        }
    }
}
