/*
 * Builds a named connection definition from the values of one connect command and its open JDBC
 * connection, and writes it to the shared connection store. The handler keeps the script context,
 * the parsed values and the connector type given at construction. validateProperties writes option
 * misuse into the caller's property map, while saveConnectionDetails writes the definition. Both
 * methods take an explicit values argument and fall back to the constructor's values when it is
 * null. Store errors during validation are only logged; errors during saving are logged and also
 * written to the context.
 */
package oracle.dbtools.db;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.core.connections.storage.ConnectionDefinition;
import oracle.dbtools.core.connections.storage.ConnectionStorage;
import oracle.dbtools.core.connections.storage.PropertyNames;
import oracle.dbtools.core.connections.storage.Wallet;
import oracle.dbtools.core.secrets.Secrets;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectionProperty;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorType;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.PropertyValues;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.NameProperty;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.PasswordProperty;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.ReplaceFlag;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.SavePasswordFlag;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.URLProperty;
import oracle.dbtools.raptor.newscriptrunner.commands.connector.UserProperty;

/**
 * Saves a connection as a named connection ({@code connect -save name [-savepwd] [-replace]})
 * into the connection store: its user, connect string and, with {@code -savepwd}, its password.
 */
public class ConnectionSaveHandler {
    private static final Logger LOGGER = Logger.getLogger(ConnectionSaveHandler.class.getName());
    private static final String THIN_PREFIX = "jdbc:oracle:thin:@"; //$NON-NLS-1$

    private final ScriptRunnerContext ctx;
    private final PropertyValues values;
    private final ConnectorType connectorType;

    public ConnectionSaveHandler(ScriptRunnerContext ctx, PropertyValues values, ConnectorType connectorType) {
        this.ctx = ctx;
        this.values = values;
        this.connectorType = connectorType;
    }

    /** The {@code -save} name, or null when none was given. */
    public static String getName(PropertyValues values) {
        if (values == null) {
            return null;
        }
        String name = values.getValueOf(NameProperty.SAVE);
        // A blank name counts as no name: "  dev " yields "dev", and "   " yields null.
        return name == null || name.trim().isEmpty() ? null : name.trim();
    }

    private ConnectionStorage storage() {
        return ConnectionStorage.instance();
    }

    /**
     * Checks the save options; a problem is put under {@link ConnectionProperty#ERROR_MESSAGE}.
     * {@code -savepwd} and {@code -replace} need {@code -save}; an existing name needs
     * {@code -replace}.
     */
    public void validateProperties(PropertyValues props, Map<ConnectionProperty, String> connectProperties) {
        // When both the argument and the constructor's values are null, there is nothing to check
        // and the map is left untouched.
        PropertyValues v = props != null ? props : values;
        if (v == null) {
            return;
        }
        String name = getName(v);
        if (name == null) {
            if (v.contains(SavePasswordFlag.SAVEPWD) || v.contains(ReplaceFlag.REPLACE)) {
                connectProperties.put(ConnectionProperty.ERROR_MESSAGE,
                        "-savepwd and -replace can only be used with -save <name>"); //$NON-NLS-1$
            }
            return;
        }
        try {
            if (storage().connectionExists(name) && !v.contains(ReplaceFlag.REPLACE)) {
                connectProperties.put(ConnectionProperty.ERROR_MESSAGE, "Connection \"" + name //$NON-NLS-1$
                        + "\" already exists; use -replace to overwrite it"); //$NON-NLS-1$
            }
        } catch (RuntimeException e) {
            // A store failure while checking for an existing name is logged at FINE only, so it
            // adds no error message to the map.
            LOGGER.log(Level.FINE, e.getMessage(), e);
        }
    }

    /**
     * Stores the connection under the {@code -save} name, replacing an existing one of that
     * name; nothing happens when no name was given. Failures are reported to the context.
     */
    public void saveConnectionDetails(PropertyValues props, Connection conn) {
        PropertyValues v = props != null ? props : values;
        String name = getName(v);
        // Without a name or a connection, nothing is saved and nothing is reported.
        if (name == null || conn == null) {
            return;
        }
        try {
            String user = v.getValueOf(UserProperty.USER);
            String url = v.getValueOf(URLProperty.URL);
            DatabaseMetaData md = conn.getMetaData();
            // Values typed on the command line take precedence; an empty or missing user falls
            // back to the user name from the database metadata.
            if (user == null || user.isEmpty()) {
                user = md.getUserName();
            }
            String connectString;
            if (url != null && !url.isEmpty()) {
                connectString = url;
            } else {
                connectString = md.getURL();
                // A metadata URL such as "jdbc:oracle:thin:@host:1521/svc" is stored as
                // "host:1521/svc", the same form as a typed connect string; any other URL is kept
                // whole.
                if (connectString != null && connectString.startsWith(THIN_PREFIX)) {
                    connectString = connectString.substring(THIN_PREFIX.length());
                }
            }
            // The flag is stored as the SAVE_PASSWORD property as "true" or "false", whether or
            // not a password value exists.
            boolean savePassword = v.contains(SavePasswordFlag.SAVEPWD);
            ConnectionDefinition.Builder builder = ConnectionDefinition.builder(ConnectionStorage.createIdentifier(name))
                    .dbtoolsProperty(PropertyNames.NAME, name)
                    .dbtoolsProperty(PropertyNames.TYPE, PropertyNames.ORACLE_DATABASE_TYPE)
                    .dbtoolsProperty(PropertyNames.CONNECTION_STRING, connectString)
                    .dbtoolsProperty(PropertyNames.SAVE_PASSWORD, Boolean.toString(savePassword));
            if (user != null) {
                builder.dbtoolsProperty(PropertyNames.USER_NAME, user);
            }
            if (connectorType != null) {
                builder.dbtoolsProperty(PropertyNames.CONNECTOR_TYPE, connectorType.getName());
            }
            // The password is read only with -savepwd; otherwise pw is null, toSecret returns
            // null, and the wallet is built from that null secret.
            Object pw = savePassword ? v.getValueOf(PasswordProperty.PASSWORD) : null;
            TextSecret secret = toSecret(pw);
            builder.wallet(Wallet.ofPassword(secret));
            ConnectionStorage store = storage();
            // The old entry is removed before storeConnection is called, and -replace is not
            // checked here; only validateProperties requires it for an existing name.
            if (store.connectionExists(name)) {
                store.deleteConnection(name);
            }
            store.storeConnection(builder.build());
        } catch (SQLException | RuntimeException e) {
            // A failed save is logged and, when a context exists, reported on it; the exception
            // does not reach the caller.
            LOGGER.log(Level.WARNING, e.getMessage(), e);
            if (ctx != null) {
                ctx.write("Connection \"" + name + "\" not saved: " + e.getLocalizedMessage() + "\n"); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
    }

    /**
     * An existing TextSecret passes through unchanged, other non-empty values become a secret from
     * their text's characters, and null or empty text gives null.
     */
    private static TextSecret toSecret(Object pw) {
        if (pw instanceof TextSecret) {
            return (TextSecret) pw;
        }
        if (pw != null && !pw.toString().isEmpty()) {
            return Secrets.instance().of(pw.toString().toCharArray(), true);
        }
        return null;
    }
}
