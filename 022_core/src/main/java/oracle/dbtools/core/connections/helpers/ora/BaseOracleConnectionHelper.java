// Stand-in for the maker's Oracle saved-connection opener (kept in 022: it works on ConnectionDefinition).
package oracle.dbtools.core.connections.helpers.ora;

import java.nio.file.Path;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Properties;

import javax.sql.DataSource;

import oracle.dbtools.core.collections.ConfigurationProperties;
import oracle.dbtools.core.connections.helpers.ConnectCredentials;
import oracle.dbtools.core.connections.helpers.ConnectionHelper;
import oracle.dbtools.core.connections.helpers.ConnectionHelperContext;
import oracle.dbtools.core.connections.storage.ConnectionDefinition;
import oracle.dbtools.core.connections.storage.PropertyNames;

/**
 * Opens a saved Oracle connection through the thin driver: the URL is the saved custom URL, or
 * {@code jdbc:oracle:thin:@} and the saved connect string; the saved driver properties
 * (ojdbc.properties) go with it, and a tnsnames.ora or wallet saved with the connection is
 * found through its folder.
 */
public class BaseOracleConnectionHelper implements ConnectionHelper, PropertyNames {
    /**
     * Prefixed to a connect string that is not already a full JDBC URL; see getUrl.
     */
    public static final String THIN_PREFIX = "jdbc:oracle:thin:@";

    private final ConnectionHelperContext context;

    public BaseOracleConnectionHelper(ConnectionHelperContext context) {
        this.context = context;
    }

    /** Opens a connection through a data source set up for Kerberos authentication. */
    public static Connection kerberosConnection(DataSource dataSource) throws SQLException {
        // This only asks the data source for a connection; any Kerberos setup must already be in
        // the data source.
        return dataSource.getConnection();
    }

    protected ConnectionDefinition getDefinition() {
        return context.getDefinition();
    }

    @Override
    public ConnectCredentials getCredentials() {
        final ConnectionDefinition def = getDefinition();
        // The three values come from three places: the user from dbtools properties, the password
        // from the wallet, and the role from the INTERNAL_LOGON driver property.
        return ConnectCredentials.of(def.getDbtoolsProperties().getProperty(USER_NAME),
                def.getWallet().getPassword(), def.getOjdbcProperties().getProperty(INTERNAL_LOGON));
    }

    @Override
    public boolean requiresUsername() {
        final String user = getDefinition().getDbtoolsProperties().getProperty(USER_NAME);
        // A blank user counts as missing, the same as no user.
        return user == null || user.isBlank();
    }

    @Override
    public boolean requiresPassword() {
        return !getDefinition().getWallet().hasPassword();
    }

    /** The JDBC URL of the saved connection. */
    public String getUrl() {
        final ConfigurationProperties props = getDefinition().getDbtoolsProperties();
        // A non-blank custom URL wins over the connect string and is returned trimmed.
        final String custom = props.getProperty(CUSTOM_URL);
        if (custom != null && !custom.isBlank()) {
            return custom.trim();
        }
        // A missing connect string becomes empty, which yields the bare prefix.
        String cs = props.getProperty(CONNECTION_STRING, "").trim();
        // A string that is already a JDBC URL is returned as it is.
        if (cs.startsWith("jdbc:")) {
            return cs;
        }
        // A leading @ is dropped so the prefix's own @ is not doubled: "@//h:1521/s" becomes
        // jdbc:oracle:thin:@//h:1521/s.
        if (cs.startsWith("@")) {
            cs = cs.substring(1);
        }
        return THIN_PREFIX + cs;
    }

    @Override
    public Connection createConnection(ConnectCredentials credentials, Properties properties) throws SQLException {
        final ConnectionDefinition def = getDefinition();
        // The saved driver properties come first; each later step may overwrite keys in this set.
        final Properties props = def.getOjdbcProperties().toProperties();
        final Path dir = def.getConnectionDirectory();
        // The connection folder becomes tns_admin only when it exists and holds a tnsnames file or
        // a certificate wallet; wallet_location is set only for a wallet.
        if (dir != null && (def.getTnsnamesFile() != null || def.hasCertificateWallet())) {
            props.setProperty("oracle.net.tns_admin", dir.toString());
            if (def.hasCertificateWallet()) {
                props.setProperty("oracle.net.wallet_location", dir.toString());
            }
        }
        // The caller's properties are applied after the saved ones and the folder settings, so a
        // caller value with the same key wins.
        if (properties != null) {
            for (String k : properties.stringPropertyNames()) {
                props.setProperty(k, properties.getProperty(k));
            }
        }
        // The credentials are applied last and override same-named properties. An empty user or
        // role is skipped, so a value set earlier stays; the password is set only when present.
        if (credentials != null) {
            if (credentials.getUsername() != null && !credentials.getUsername().isEmpty()) {
                props.setProperty("user", credentials.getUsername());
            }
            if (credentials.getPassword().isPresent()) {
                props.setProperty("password", credentials.getPassword().<String>map(String::new));
            }
            if (credentials.getRole() != null && !credentials.getRole().isEmpty()) {
                props.setProperty(INTERNAL_LOGON, credentials.getRole());
            }
        }
        // The URL is worked out at each connect, so it follows the current saved properties.
        return DriverManager.getConnection(getUrl(), props);
    }
}
