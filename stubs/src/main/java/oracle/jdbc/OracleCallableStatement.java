// Stand-in for the maker's JDBC driver callable statement interface.
package oracle.jdbc;

import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.SQLException;

import oracle.sql.NUMBER;
import oracle.sql.RAW;

public interface OracleCallableStatement extends OraclePreparedStatement, CallableStatement {

    /** OUT value as RAW (null for SQL NULL). */
    default RAW getRAW(int parameterIndex) throws SQLException {
        byte[] b = getBytes(parameterIndex);
        return b == null ? null : new RAW(b);
    }

    /** OUT value as NUMBER (null for SQL NULL). */
    default NUMBER getNUMBER(int parameterIndex) throws SQLException {
        java.math.BigDecimal v = getBigDecimal(parameterIndex);
        return v == null ? null : new NUMBER(v);
    }

    default oracle.sql.ARRAY getARRAY(int parameterIndex) throws SQLException {
        java.sql.Array a = getArray(parameterIndex);
        return a == null ? null : a instanceof oracle.sql.ARRAY ? (oracle.sql.ARRAY) a : new oracle.sql.ARRAY(a);
    }

    default Blob getBLOB(int parameterIndex) throws SQLException {
        return getBlob(parameterIndex);
    }

    /** BFILE locators are produced only by the real engine's BFILENAME. */
    default OracleBfile getBfile(int parameterIndex) throws SQLException {
        Object v = getObject(parameterIndex);
        if (v == null || v instanceof OracleBfile) {
            return (OracleBfile) v;
        }
        throw new SQLException("ORA-22275: invalid LOB locator specified (not a BFILE)", "99999", 22275);
    }
}
