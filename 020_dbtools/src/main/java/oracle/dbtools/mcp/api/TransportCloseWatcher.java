/*
 * Wraps a server transport provider so that listeners hear, exactly once, when either the provider
 * or any session transport it creates is closed. setSessionFactory wraps each transport the
 * delegate hands out in a WatchedTransport. The close paths of that wrapper, like the provider's
 * own, end in fireClosed, and the shared closed flag lets only the first of them run the
 * listeners. Every other call goes straight through to the delegate.
 */
package oracle.dbtools.mcp.api;

import io.modelcontextprotocol.json.TypeRef;
import io.modelcontextprotocol.spec.McpSchema;
import io.modelcontextprotocol.spec.McpServerSession;
import io.modelcontextprotocol.spec.McpServerTransport;
import io.modelcontextprotocol.spec.McpServerTransportProvider;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicBoolean;

import reactor.core.publisher.Mono;

/**
 * A transport provider that hands every call on to another one and tells its listeners, once,
 * when the provider or the session transport it made is closed (for stdio: at the end of input).
 */
public class TransportCloseWatcher implements McpServerTransportProvider {

    private final McpServerTransportProvider delegate;
    /**
     * A copy-on-write list lets listeners be added while another thread is running them during a
     * close.
     */
    private final List<Runnable> listeners = new CopyOnWriteArrayList<>();
    private final AtomicBoolean closed = new AtomicBoolean();

    private TransportCloseWatcher(McpServerTransportProvider delegate) {
        this.delegate = delegate;
    }

    public static TransportCloseWatcher of(McpServerTransportProvider delegate) {
        // An existing watcher is returned as it is, so there stays one listener list and one
        // once-only flag instead of two nested ones.
        return delegate instanceof TransportCloseWatcher w ? w : new TransportCloseWatcher(delegate);
    }

    /** Adds a listener run when the transport closes. */
    public TransportCloseWatcher onClose(Runnable listener) {
        listeners.add(listener);
        return this;
    }

    private void fireClosed() {
        // compareAndSet lets only the first caller through, so a listener added after the close
        // never runs.
        if (closed.compareAndSet(false, true)) {
            listeners.forEach(Runnable::run);
        }
    }

    @Override
    public void setSessionFactory(McpServerSession.Factory factory) {
        // Each session transport is wrapped before the session is created, so closing it is
        // noticed here as well.
        delegate.setSessionFactory(transport -> factory.create(new WatchedTransport(transport)));
    }

    @Override
    public Mono<Void> notifyClients(String method, Object params) {
        return delegate.notifyClients(method, params);
    }

    @Override
    public Mono<Void> notifyClient(String sessionId, String method, Object params) {
        return delegate.notifyClient(sessionId, method, params);
    }

    @Override
    public List<String> protocolVersions() {
        return delegate.protocolVersions();
    }

    @Override
    public void close() {
        try {
            // The finally block runs the listeners even when the delegate's close throws.
            delegate.close();
        } finally {
            fireClosed();
        }
    }

    @Override
    public Mono<Void> closeGracefully() {
        // doFinally fires only once the returned Mono is subscribed and then completes, errors or
        // is cancelled.
        return delegate.closeGracefully().doFinally(s -> fireClosed());
    }

    private final class WatchedTransport implements McpServerTransport {
        private final McpServerTransport transport;

        WatchedTransport(McpServerTransport transport) {
            this.transport = transport;
        }

        @Override
        public Mono<Void> sendMessage(McpSchema.JSONRPCMessage message) {
            return transport.sendMessage(message);
        }

        @Override
        public <T> T unmarshalFrom(Object data, TypeRef<T> typeRef) {
            return transport.unmarshalFrom(data, typeRef);
        }

        @Override
        public List<String> protocolVersions() {
            return transport.protocolVersions();
        }

        @Override
        public Mono<Void> closeGracefully() {
            // A session transport closing gracefully fires the same shared flag as the provider
            // closing.
            return transport.closeGracefully().doFinally(s -> fireClosed());
        }

        @Override
        public void close() {
            try {
                transport.close();
            } finally {
                fireClosed();
            }
        }
    }
}
