package oracle.dbtools.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;

import oracle.dbtools.common.utils.Version;

/**
 * Finds out, once per connection, which database release a connection talks to.
 */
public final class VersionTracker {
    /**
     * Weak keys let a connection that is no longer referenced drop out of the cache. The
     * synchronized wrapper is needed because WeakHashMap itself is not thread-safe.
     */
    private static final Map<Connection, Version> VERSIONS = Collections.synchronizedMap(new WeakHashMap<>());

    private VersionTracker() {
    }

    /**
     * The database version: the instance's own version for an Oracle database, otherwise the
     * driver's product version. An empty {@link Version} when neither can be read.
     */
    public static Version getDbVersion(ConnectionIdentifier id) {
        Connection conn = id == null ? null : id.getConnection();
        if (conn == null) {
            return new Version(""); //$NON-NLS-1$
        }
        Version cached = VERSIONS.get(conn);
        if (cached != null) {
            return cached;
        }
        Version v = readVersion(conn);
        // Empty results are not cached, so a failed read (lock not taken, no metadata) is tried
        // again on the next call.
        if (!v.isEmpty()) {
            VERSIONS.put(conn, v);
        }
        return v;
    }

    /** Same as {@link #getDbVersion(ConnectionIdentifier)} for a plain connection. */
    public static Version getDbVersion(Connection conn) {
        return conn == null ? new Version("") : getDbVersion(DefaultConnectionIdentifier.createIdentifier(conn)); //$NON-NLS-1$
    }

    private static Version readVersion(Connection conn) {
        // When the connection lock cannot be taken, nothing is read and an empty version is
        // returned, uncached.
        if (LockManager.lock(conn)) {
            try {
                if (ConnectionResolver.isOracle(conn)) {
                    try (Statement s = conn.createStatement();
                            ResultSet rs = s.executeQuery("select version from v$instance")) { //$NON-NLS-1$
                        if (rs.next() && rs.getString(1) != null) {
                            Version v = new Version(rs.getString(1));
                            if (!v.isEmpty()) {
                                return v;
                            }
                        }
                    } catch (SQLException e) {
                        // no access to v$instance: fall back to the driver
                    }
                }
                try {
                    DatabaseMetaData md = conn.getMetaData();
                    // The driver only gives major and minor, e.g. 19 and 3 become "19.3".
                    return new Version(md.getDatabaseMajorVersion() + "." + md.getDatabaseMinorVersion()); //$NON-NLS-1$
                } catch (SQLException | RuntimeException e) {
                    return new Version(""); //$NON-NLS-1$
                }
            } finally {
                // Reached only after a successful lock; every return above passes through here.
                LockManager.unlock(conn);
            }
        }
        return new Version(""); //$NON-NLS-1$
    }
}
