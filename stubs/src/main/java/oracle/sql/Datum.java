// Stand-in for the maker's driver base value type: a SQL value as the driver hands it out.
package oracle.sql;

import java.sql.SQLException;

public abstract class Datum {

    protected Datum() {
    }

    /** The value as a standard JDBC/Java object. */
    public abstract Object toJdbc() throws SQLException;

    /** The value as text (null for SQL NULL). */
    public String stringValue() throws SQLException {
        Object value = toJdbc();
        return value == null ? null : value.toString();
    }

    @Override
    public String toString() {
        try {
            String s = stringValue();
            return s == null ? "" : s;
        } catch (SQLException e) {
            return super.toString();
        }
    }
}
