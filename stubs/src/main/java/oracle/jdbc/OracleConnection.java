// Stand-in for the maker's JDBC driver connection interface; the stand-in driver returns
// connections of this type that hand every java.sql call on to an H2 connection.
package oracle.jdbc;

import java.sql.Connection;
import java.sql.SQLException;

public interface OracleConnection extends Connection {

    enum DatabaseStartupMode {
        NO_RESTRICTION, RESTRICT, FORCE
    }

    enum DatabaseShutdownMode {
        CONNECT, TRANSACTIONAL, TRANSACTIONAL_LOCAL, IMMEDIATE, ABORT, FINAL
    }

    /** Rows fetched per round trip for new statements. */
    void setDefaultRowPrefetch(int rows) throws SQLException;

    int getDefaultRowPrefetch();

    /** The user this session is logged on as. */
    String getUserName() throws SQLException;

    /** The session's current schema. */
    default String getCurrentSchema() throws SQLException {
        return getSchema();
    }

    void startup(DatabaseStartupMode mode) throws SQLException;

    void shutdown(DatabaseShutdownMode mode) throws SQLException;
}
