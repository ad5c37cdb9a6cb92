package oracle.dbtools.core.connections.storage;

/**
 * Names of the properties a saved connection keeps: those of {@code dbtools.properties} and the
 * driver properties of {@code ojdbc.properties}.
 */
public interface PropertyNames {
    /** dbtools.properties: display name of the connection. */
    String NAME = "name";
    /** dbtools.properties: kind of connection, e.g. ORACLE_DATABASE. */
    String TYPE = "type";
    /** dbtools.properties: user to log in as. */
    String USER_NAME = "userName";
    /** dbtools.properties: connect string (EZConnect, TNS alias or descriptor). */
    String CONNECTION_STRING = "connectionString";
    /** dbtools.properties: full JDBC URL, when the connection was saved with one. */
    String CUSTOM_URL = "customUrl";
    /** dbtools.properties: whether the password is kept in the wallet. */
    String SAVE_PASSWORD = "savePassword";
    /** dbtools.properties: name of the connector type used to connect. */
    String CONNECTOR_TYPE = "connectorType";

    /** ojdbc.properties: administrative role (sysdba, sysbackup, ...). */
    String INTERNAL_LOGON = "internal_logon";

    /** Value of {@link #TYPE} for Oracle database connections. */
    String ORACLE_DATABASE_TYPE = "ORACLE_DATABASE";
}
