// Stand-in for the maker's NLS settings lookup (oracle.dbtools.raptor.nls.NLSProvider).
package oracle.dbtools.raptor.nls;

import java.sql.Connection;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Hands out the NLS provider of a connection: one per connection, kept while the connection
 * lives. Every connection here speaks the Oracle dialect, so each gets an
 * {@link OracleNLSProvider}.
 */
public abstract class NLSProvider {
    private static final Map<Connection, DefaultNLSProvider> PROVIDERS = new WeakHashMap<>();

    protected NLSProvider() {
    }

    /** The provider of the connection (a provider with default settings for null). */
    public static synchronized DefaultNLSProvider getProvider(Connection conn) {
        if (conn == null) {
            return new OracleNLSProvider(null);
        }
        return PROVIDERS.computeIfAbsent(conn, OracleNLSProvider::new);
    }

    /** The connection's decimal separator. */
    public abstract char getDecimalSeparator();

    /** The connection's group (thousands) separator. */
    public abstract char getGroupSeparator();
}
