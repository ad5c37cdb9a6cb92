// Stand-in for the maker's JDBC driver result set interface.
package oracle.jdbc;

import java.sql.ResultSet;
import java.sql.SQLException;

import oracle.sql.Datum;

public interface OracleResultSet extends ResultSet {

    /** The column value as a driver value type (CLOB for character LOBs, a plain Datum otherwise); null for SQL NULL. */
    Datum getOracleObject(int columnIndex) throws SQLException;

    Datum getOracleObject(String columnLabel) throws SQLException;
}
