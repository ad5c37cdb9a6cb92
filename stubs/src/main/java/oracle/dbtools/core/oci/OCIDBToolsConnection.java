// Stand-in for the maker's OCI client library: a Database Tools connection resource.
package oracle.dbtools.core.oci;

public class OCIDBToolsConnection extends OCIObject {
    public enum DatabaseType { ORACLE, MYSQL, POSTGRESQL, GENERIC_JDBC }

    private final DatabaseType databaseType;
    private final String connectionString;
    private final String userName;
    private final String password;

    public OCIDBToolsConnection(String id, String displayName, DatabaseType databaseType, String connectionString, String userName, String password) {
        super(id, displayName);
        this.databaseType = databaseType;
        this.connectionString = connectionString;
        this.userName = userName;
        this.password = password;
    }

    public DatabaseType getDatabaseType() {
        return databaseType;
    }

    public String getConnectionString() {
        return connectionString;
    }

    public String getUserName() {
        return userName;
    }

    public String getPassword() {
        return password;
    }
}
