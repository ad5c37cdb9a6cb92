// Stand-in for the maker's JDBC driver type codes: java.sql.Types values plus the driver's own codes.
package oracle.jdbc;

/**
 * Only some of the driver's type codes are defined here; constants such as FIXED_CHAR are not.
 */
public final class OracleTypes {

    private OracleTypes() {
    }

    public static final int BIT = java.sql.Types.BIT;
    public static final int TINYINT = java.sql.Types.TINYINT;
    public static final int SMALLINT = java.sql.Types.SMALLINT;
    public static final int INTEGER = java.sql.Types.INTEGER;
    public static final int BIGINT = java.sql.Types.BIGINT;
    public static final int FLOAT = java.sql.Types.FLOAT;
    public static final int REAL = java.sql.Types.REAL;
    public static final int DOUBLE = java.sql.Types.DOUBLE;
    public static final int NUMERIC = java.sql.Types.NUMERIC;
    public static final int DECIMAL = java.sql.Types.DECIMAL;
    public static final int NUMBER = java.sql.Types.NUMERIC;
    public static final int CHAR = java.sql.Types.CHAR;
    public static final int VARCHAR = java.sql.Types.VARCHAR;
    public static final int LONGVARCHAR = java.sql.Types.LONGVARCHAR;
    public static final int NCHAR = java.sql.Types.NCHAR;
    public static final int NVARCHAR = java.sql.Types.NVARCHAR;
    public static final int LONGNVARCHAR = java.sql.Types.LONGNVARCHAR;
    public static final int DATE = java.sql.Types.DATE;
    public static final int TIME = java.sql.Types.TIME;
    public static final int TIMESTAMP = java.sql.Types.TIMESTAMP;
    public static final int BINARY = java.sql.Types.BINARY;
    public static final int VARBINARY = java.sql.Types.VARBINARY;
    public static final int LONGVARBINARY = java.sql.Types.LONGVARBINARY;
    /**
     * RAW is VARBINARY (-3) in this stub, unlike the driver, where RAW is -2, the same as BINARY.
     */
    public static final int RAW = java.sql.Types.VARBINARY;
    public static final int ROWID = java.sql.Types.ROWID;
    public static final int NULL = java.sql.Types.NULL;
    public static final int OTHER = java.sql.Types.OTHER;
    public static final int JAVA_OBJECT = java.sql.Types.JAVA_OBJECT;
    public static final int STRUCT = java.sql.Types.STRUCT;
    public static final int ARRAY = java.sql.Types.ARRAY;
    public static final int BLOB = java.sql.Types.BLOB;
    public static final int CLOB = java.sql.Types.CLOB;
    public static final int NCLOB = java.sql.Types.NCLOB;
    public static final int REF = java.sql.Types.REF;
    public static final int SQLXML = java.sql.Types.SQLXML;
    public static final int BOOLEAN = java.sql.Types.BOOLEAN;

    /** Driver-specific codes (the maker's internal codes start below -100). */
    public static final int CURSOR = -10;
    public static final int BFILE = -13;
    public static final int OPAQUE = 2007;
    public static final int JSON = 2016;
    public static final int BINARY_FLOAT = 100;
    public static final int BINARY_DOUBLE = 101;
    public static final int PLSQL_BOOLEAN = 252;
    public static final int TIMESTAMPTZ = -101;
    public static final int TIMESTAMPLTZ = -102;
    public static final int INTERVALYM = -103;
    public static final int INTERVALDS = -104;
    public static final int VECTOR = -105;
    public static final int VECTOR_INT8 = -106;
    public static final int VECTOR_FLOAT32 = -107;
    public static final int VECTOR_FLOAT64 = -108;
    public static final int VECTOR_BINARY = -109;
}
