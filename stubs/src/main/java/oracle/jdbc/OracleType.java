// Stand-in for the maker's JDBC driver SQL type enumeration (java.sql.SQLType over the OracleTypes codes).
package oracle.jdbc;

import java.sql.SQLType;

public enum OracleType implements SQLType {
    VARCHAR2(OracleTypes.VARCHAR),
    NVARCHAR(OracleTypes.NVARCHAR),
    NUMBER(OracleTypes.NUMERIC),
    FLOAT(OracleTypes.FLOAT),
    LONG(OracleTypes.LONGVARCHAR),
    DATE(OracleTypes.DATE),
    BINARY_FLOAT(OracleTypes.BINARY_FLOAT),
    BINARY_DOUBLE(OracleTypes.BINARY_DOUBLE),
    TIMESTAMP(OracleTypes.TIMESTAMP),
    TIMESTAMP_WITH_TIME_ZONE(OracleTypes.TIMESTAMPTZ),
    TIMESTAMP_WITH_LOCAL_TIME_ZONE(OracleTypes.TIMESTAMPLTZ),
    INTERVAL_YEAR_TO_MONTH(OracleTypes.INTERVALYM),
    INTERVAL_DAY_TO_SECOND(OracleTypes.INTERVALDS),
    /**
     * RAW takes the stub's OracleTypes.RAW, which is VARBINARY (-3) rather than the driver's -2,
     * so toOracleType(-2) gives null here.
     */
    RAW(OracleTypes.RAW),
    LONG_RAW(OracleTypes.LONGVARBINARY),
    ROWID(OracleTypes.ROWID),
    CHAR(OracleTypes.CHAR),
    NCHAR(OracleTypes.NCHAR),
    CLOB(OracleTypes.CLOB),
    NCLOB(OracleTypes.NCLOB),
    BLOB(OracleTypes.BLOB),
    BFILE(OracleTypes.BFILE),
    JSON(OracleTypes.JSON),
    BOOLEAN(OracleTypes.BOOLEAN),
    PLSQL_BOOLEAN(OracleTypes.PLSQL_BOOLEAN),
    REF_CURSOR(OracleTypes.CURSOR),
    VECTOR(OracleTypes.VECTOR),
    VECTOR_INT8(OracleTypes.VECTOR_INT8),
    VECTOR_FLOAT32(OracleTypes.VECTOR_FLOAT32),
    VECTOR_FLOAT64(OracleTypes.VECTOR_FLOAT64),
    VECTOR_BINARY(OracleTypes.VECTOR_BINARY);

    private final int code;

    OracleType(int code) {
        this.code = code;
    }

    @Override
    public String getName() {
        return name();
    }

    @Override
    public String getVendor() {
        return "oracle.jdbc";
    }

    @Override
    public Integer getVendorTypeNumber() {
        return code;
    }

    /** The type whose code is given, or null. */
    public static OracleType toOracleType(int code) {
        for (OracleType t : values()) {
            if (t.code == code) {
                return t;
            }
        }
        return null;
    }
}
