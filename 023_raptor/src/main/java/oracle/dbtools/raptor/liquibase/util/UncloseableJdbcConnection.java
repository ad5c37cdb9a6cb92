package oracle.dbtools.raptor.liquibase.util;

import java.sql.Connection;

import liquibase.database.jvm.JdbcConnection;

/**
 * A liquibase connection over the shell's JDBC connection that liquibase may not close: the shell
 * keeps using the connection after the command, so closing leaves it open.
 */
public class UncloseableJdbcConnection extends JdbcConnection {

    public UncloseableJdbcConnection(Connection connection) {
        super(connection);
    }

    /**
     * Does not call super.close(), so the underlying java.sql.Connection stays open after
     * liquibase finishes.
     */
    @Override
    public void close() {
        // the connection belongs to the shell
    }
}
