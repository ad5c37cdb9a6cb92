// Stand-in for the maker's JDBC driver prepared statement interface: positional binds plus
// binds by name (":name" placeholders, every occurrence of the name is set).
package oracle.jdbc;

import java.math.BigDecimal;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Timestamp;

public interface OraclePreparedStatement extends PreparedStatement {

    short FORM_CHAR = 1;
    short FORM_NCHAR = 2;

    /** Marks a bind as national character data (accepted; the stand-in keeps all text in Unicode). */
    void setFormOfUse(int parameterIndex, short formOfUse);

    /** Binds text of any length for a CLOB parameter. */
    default void setStringForClob(int parameterIndex, String value) throws SQLException {
        setString(parameterIndex, value);
    }

    void setStringAtName(String parameterName, String value) throws SQLException;

    void setIntAtName(String parameterName, int value) throws SQLException;

    void setLongAtName(String parameterName, long value) throws SQLException;

    void setBigDecimalAtName(String parameterName, BigDecimal value) throws SQLException;

    void setTimestampAtName(String parameterName, Timestamp value) throws SQLException;

    void setObjectAtName(String parameterName, Object value) throws SQLException;

    void setNullAtName(String parameterName, int sqlType) throws SQLException;
}
