// Stand-in for the maker's JDBC driver character LOB interface.
package oracle.jdbc;

import java.sql.Clob;
import java.sql.SQLException;

public interface OracleClob extends Clob {

    int MODE_READONLY = 0;
    int MODE_READWRITE = 1;

    void open(int mode) throws SQLException;

    void close() throws SQLException;

    boolean isOpen() throws SQLException;

    boolean isTemporary() throws SQLException;
}
