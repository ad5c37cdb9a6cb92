// Stand-in for the maker's driver BFILE locator interface (a read-only file in a database directory).
package oracle.jdbc;

import java.io.InputStream;
import java.sql.SQLException;

public interface OracleBfile {

    boolean fileExists() throws SQLException;

    void open(LargeObjectAccessMode mode) throws SQLException;

    void close() throws SQLException;

    long length() throws SQLException;

    InputStream getBinaryStream() throws SQLException;

    InputStream getBinaryStream(long pos) throws SQLException;

    String getDirAlias() throws SQLException;

    String getName() throws SQLException;
}
