package oracle.dbtools.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Properties;

import oracle.jdbc.OracleConnection;

/**
 * The connections the shell knows by name. {@link ConnectionStoreBridge#addConnection} registers
 * them; a connection asked about before it was registered is registered under its URL.
 */
public final class ConnectionResolver {
    /**
     * Insertion-ordered; every read and write holds the class lock.
     */
    private static final Map<String, ConnectionDetails> CONNECTIONS = new LinkedHashMap<>();

    private ConnectionResolver() {
    }

    /** Registers (or replaces) the details under their name, or their URL when they have none. */
    static synchronized void register(ConnectionDetails details) {
        if (details == null) {
            return;
        }
        // Details without a name get their URL as name, which changes the object passed in.
        String name = details.getName() != null ? details.getName() : details.getUrl();
        if (name == null) {
            return;
        }
        if (details.getName() == null) {
            details.setName(name);
        }
        // a connection is known under one name only; closed connections are forgotten
        CONNECTIONS.values().removeIf(cd -> cd.getConn() != null && (cd.getConn() == details.getConn()
                && !name.equals(cd.getName()) || isClosed(cd.getConn())));
        // Replaces any entry already under this name.
        CONNECTIONS.put(name, details);
    }

    private static boolean isClosed(Connection c) {
        try {
            // A connection whose state cannot be read counts as closed and is dropped from the
            // map.
            return c.isClosed();
        } catch (SQLException | RuntimeException e) {
            return true;
        }
    }

    /** Forgets the name. */
    static synchronized void unregister(String name) {
        if (name != null) {
            CONNECTIONS.remove(name);
        }
    }

    /** True for a connection to an Oracle database (or the driver's stand-in for one). */
    public static boolean isOracle(Connection conn) {
        if (conn == null) {
            return false;
        }
        // Checked in order: the class itself, a wrapper, then a product name starting with
        // "oracle" in any case; any failure gives false.
        if (conn instanceof OracleConnection) {
            return true;
        }
        try {
            if (conn.isWrapperFor(OracleConnection.class)) {
                return true;
            }
        } catch (SQLException | RuntimeException e) {
            // not a wrapper
        }
        try {
            String product = conn.getMetaData().getDatabaseProductName();
            return product != null && product.toLowerCase().startsWith("oracle"); //$NON-NLS-1$
        } catch (SQLException | RuntimeException e) {
            return false;
        }
    }

    /**
     * The name the connection is known by; an unknown open connection is registered under its
     * URL first. Null for a null or unreadable connection.
     */
    public static synchronized String getConnectionName(Connection conn) {
        if (conn == null) {
            return null;
        }
        for (ConnectionDetails cd : CONNECTIONS.values()) {
            // Matched by identity, not equals.
            if (cd.getConn() == conn) {
                return cd.getName();
            }
        }
        String url;
        try {
            url = conn.getMetaData().getURL();
        } catch (SQLException | RuntimeException e) {
            return null;
        }
        // A null URL gives "connection"; a taken name gets "#2", "#3", ..., so a second unknown
        // connection to the same URL is registered as "<url>#2".
        String name = url == null ? "connection" : url; //$NON-NLS-1$
        String unique = name;
        for (int i = 2; CONNECTIONS.containsKey(unique); i++) {
            unique = name + "#" + i; //$NON-NLS-1$
        }
        // Put in directly, without register(), so closed entries are not purged here.
        ConnectionDetails cd = new ConnectionDetails(unique, url);
        cd.setConn(conn);
        CONNECTIONS.put(unique, cd);
        return unique;
    }

    /** The open connection registered under the name, or null. */
    public static synchronized Connection getConnection(String name) {
        ConnectionDetails cd = name == null ? null : CONNECTIONS.get(name);
        return cd == null ? null : cd.getConn();
    }

    /**
     * A new connection to the same database and user as the named one, for work that must not
     * share the session; the caller closes it.
     *
     * @throws SQLException when the name is unknown or the connection cannot be opened
     */
    public static Connection getUniqueConnection(String name) throws SQLException {
        ConnectionDetails cd;
        synchronized (ConnectionResolver.class) {
            // Only the lookup holds the lock; the connect below runs outside it, so a slow
            // database does not block other callers.
            cd = name == null ? null : CONNECTIONS.get(name);
        }
        if (cd == null) {
            throw new SQLException("Unknown connection: " + name); //$NON-NLS-1$
        }
        Properties info = getConnectionInfo(name);
        Properties props = new Properties();
        // The user is the stored connect name, or else the one the open connection reports.
        if (info.getProperty("user") != null) { //$NON-NLS-1$
            props.setProperty("user", info.getProperty("user")); //$NON-NLS-1$ //$NON-NLS-2$
        }
        // The password comes only from the stored connect password; without one the driver gets no
        // password.
        if (cd.getConnectPassword() != null && cd.getConnectPassword().isPresent()) {
            props.setProperty("password", cd.getConnectPassword().map(String::new)); //$NON-NLS-1$
        }
        String url = info.getProperty("url"); //$NON-NLS-1$
        if (url == null) {
            throw new SQLException("No URL for connection: " + name); //$NON-NLS-1$
        }
        return DriverManager.getConnection(url, props);
    }

    /**
     * What is known about the named connection: "ConnName", "url", "user" and, when the
     * connection is open, "driver" and "product"; empty for an unknown name.
     */
    public static Properties getConnectionInfo(String name) {
        Properties p = new Properties();
        ConnectionDetails cd;
        synchronized (ConnectionResolver.class) {
            cd = name == null ? null : CONNECTIONS.get(name);
        }
        if (cd == null) {
            return p;
        }
        // Stored values win; metadata only fills in a user and URL that were not stored.
        p.setProperty("ConnName", name); //$NON-NLS-1$
        if (cd.getUrl() != null) {
            p.setProperty("url", cd.getUrl()); //$NON-NLS-1$
        }
        if (cd.getConnectName() != null) {
            p.setProperty("user", cd.getConnectName()); //$NON-NLS-1$
        }
        Connection conn = cd.getConn();
        if (conn != null) {
            try {
                DatabaseMetaData md = conn.getMetaData();
                if (md.getUserName() != null && p.getProperty("user") == null) { //$NON-NLS-1$
                    p.setProperty("user", md.getUserName()); //$NON-NLS-1$
                }
                if (md.getURL() != null && p.getProperty("url") == null) { //$NON-NLS-1$
                    p.setProperty("url", md.getURL()); //$NON-NLS-1$
                }
                // A failure here keeps the keys already set, including when Properties rejects a
                // null driver or product name.
                p.setProperty("driver", md.getDriverName()); //$NON-NLS-1$
                p.setProperty("product", md.getDatabaseProductName()); //$NON-NLS-1$
            } catch (SQLException | RuntimeException e) {
                // closed: keep what is stored
            }
        }
        return p;
    }
}
