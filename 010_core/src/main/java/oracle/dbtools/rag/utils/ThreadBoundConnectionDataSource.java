package oracle.dbtools.rag.utils;

import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.sql.Connection;
import java.sql.SQLException;
import java.sql.SQLFeatureNotSupportedException;
import java.util.logging.Logger;

import javax.sql.DataSource;

/// <p> Thread-bound data source
///
/// A data source that hands out the connection bound to the calling thread, when there is one,
/// so that everything a worker does for one file (the store's inserts included) runs in that
/// worker's transaction. Closing or committing a connection obtained while bound does nothing;
/// the worker commits or rolls back and closes it itself. Unbound threads get connections of the
/// data source it wraps.
public final class ThreadBoundConnectionDataSource implements DataSource {
    private final DataSource delegate;
    private final ThreadLocal<Connection> bound = new ThreadLocal<>();

    private ThreadBoundConnectionDataSource(DataSource delegate) {
        this.delegate = delegate;
    }

    public static ThreadBoundConnectionDataSource of(DataSource delegate) {
        if (delegate == null) {
            throw new IllegalArgumentException("delegate data source is null");
        }
        if (delegate instanceof ThreadBoundConnectionDataSource threadBound) {
            return threadBound;
        }
        return new ThreadBoundConnectionDataSource(delegate);
    }

    /// Binds the connection to the calling thread until the returned scope is closed.
    public ConnectionScope bind(Connection connection) {
        Connection previous = bound.get();
        bound.set(connection);
        return new ConnectionScope(previous);
    }

    @Override
    public Connection getConnection() throws SQLException {
        Connection connection = bound.get();
        if (connection != null) {
            return nonClosing(connection, false);
        }
        return delegate.getConnection();
    }

    @Override
    public Connection getConnection(String username, String password) throws SQLException {
        Connection connection = bound.get();
        if (connection != null) {
            return nonClosing(connection, false);
        }
        return delegate.getConnection(username, password);
    }

    /// A view of a connection whose ```close()``` leaves it open; with ```restoreAutoCommit```
    /// it puts the auto-commit mode back as it was when the view was made; without it (the view of
    /// a bound connection) ```commit()``` is left to the worker too.
    static Connection nonClosing(Connection connection, boolean restoreAutoCommit) throws SQLException {
        final boolean autoCommit = connection.getAutoCommit();
        InvocationHandler handler = (proxy, method, args) -> {
            switch (method.getName()) {
            case "close":
                if (restoreAutoCommit && connection.getAutoCommit() != autoCommit) {
                    connection.setAutoCommit(autoCommit);
                }
                return null;
            case "commit":
                if (!restoreAutoCommit) {
                    return null;
                }
                break;
            case "isClosed":
                return connection.isClosed();
            case "unwrap":
                if (((Class<?>) args[0]).isInstance(connection)) {
                    return connection;
                }
                break;
            case "equals":
                return proxy == args[0];
            case "hashCode":
                return System.identityHashCode(proxy);
            default:
                break;
            }
            try {
                return method.invoke(connection, args);
            } catch (InvocationTargetException e) {
                throw e.getCause();
            }
        };
        return (Connection) Proxy.newProxyInstance(ThreadBoundConnectionDataSource.class.getClassLoader(),
                new Class<?>[] { Connection.class }, handler);
    }

    @Override
    public PrintWriter getLogWriter() throws SQLException {
        return delegate.getLogWriter();
    }

    @Override
    public void setLogWriter(PrintWriter out) throws SQLException {
        delegate.setLogWriter(out);
    }

    @Override
    public void setLoginTimeout(int seconds) throws SQLException {
        delegate.setLoginTimeout(seconds);
    }

    @Override
    public int getLoginTimeout() throws SQLException {
        return delegate.getLoginTimeout();
    }

    @Override
    public Logger getParentLogger() throws SQLFeatureNotSupportedException {
        return delegate.getParentLogger();
    }

    @Override
    public <T> T unwrap(Class<T> iface) throws SQLException {
        if (iface.isInstance(this)) {
            return iface.cast(this);
        }
        return delegate.unwrap(iface);
    }

    @Override
    public boolean isWrapperFor(Class<?> iface) throws SQLException {
        return iface.isInstance(this) || delegate.isWrapperFor(iface);
    }

    /// The binding of a connection to a thread; closing it restores the previous binding.
    public final class ConnectionScope implements AutoCloseable {
        private final Connection previous;

        private ConnectionScope(Connection previous) {
            this.previous = previous;
        }

        @Override
        public void close() {
            if (previous == null) {
                bound.remove();
            } else {
                bound.set(previous);
            }
        }
    }
}
