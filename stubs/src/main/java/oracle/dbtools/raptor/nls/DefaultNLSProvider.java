// Stand-in for the maker's default NLS settings provider (oracle.dbtools.raptor.nls.DefaultNLSProvider).
package oracle.dbtools.raptor.nls;

import java.sql.Connection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

/**
 * NLS settings of a connection with the JVM's defaults: '.' and ',' as separators, and format
 * defaults (e.g. NLS_DATE_FORM) that callers may replace and then apply with
 * {@link #initConnection()}.
 */
public class DefaultNLSProvider extends NLSProvider {
    private final Connection connection;
    private final Map<String, String> defaults = new LinkedHashMap<>();

    protected DefaultNLSProvider(Connection connection) {
        this.connection = connection;
    }

    public Connection getConnection() {
        return connection;
    }

    @Override
    public char getDecimalSeparator() {
        return '.';
    }

    @Override
    public char getGroupSeparator() {
        return ',';
    }

    /** The format defaults set so far (key, e.g. NLS_DATE_FORM, to format). */
    public synchronized Map<String, String> getDefaults() {
        return new LinkedHashMap<>(defaults);
    }

    public synchronized String getDefault(String key) {
        return defaults.get(key);
    }

    /**
     * For each of the keys: takes the value from the map, or drops the key when the map has no
     * (or a blank) value for it.
     */
    public synchronized void replaceDefaults(Map<String, String> values, Set<String> keys) {
        for (String key : keys) {
            String v = values == null ? null : values.get(key);
            if (v == null || v.isBlank()) {
                defaults.remove(key);
            } else {
                defaults.put(key, v.trim());
            }
        }
    }

    /** Applies the defaults to the connection; nothing to do here. */
    public void initConnection() {
    }
}
