// Stand-in for the maker's driver: the database's names and precisions of H2's column types, as the driver's
// metadata (DatabaseMetaData.getColumns, ResultSetMetaData) and the dictionary views (ALL_TAB_COLUMNS) and GET_SXML give them.
package oracle.jdbc.driver;

public final class ColumnTypes {

    private ColumnTypes() {
    }

    /**
     * The database's name of an H2 type (as INFORMATION_SCHEMA names it). A TIMESTAMP names its fractional
     * digits, none making it a DATE (H2's TIMESTAMP(0)); null digits leave them out of the name.
     */
    public static String name(String type, Integer fractional) {
        if (type == null) {
            return null;
        }
        switch (type) {
        case "DECFLOAT":
        case "NUMERIC":
        case "DECIMAL":
        case "INTEGER":
        case "BIGINT":
        case "SMALLINT":
        case "TINYINT":
            return "NUMBER";
        case "CHARACTER VARYING":
            return "VARCHAR2";
        case "CHARACTER":
            return "CHAR";
        case "CHARACTER LARGE OBJECT":
            return "CLOB";
        case "BINARY LARGE OBJECT":
            return "BLOB";
        case "BINARY VARYING":
            return "RAW";
        case "DOUBLE PRECISION":
            return "BINARY_DOUBLE";
        case "REAL":
            return "BINARY_FLOAT";
        case "TIMESTAMP":
            return fractional == null ? type : fractional == 0 ? "DATE" : type + "(" + fractional + ")";
        default:
            return type;
        }
    }

    /** The precision the database gives: a number has one only when declared with it, as NUMBER(p[,s]). */
    public static Integer precision(String type, Integer precision) {
        return "NUMBER".equals(name(type, null)) && !"NUMERIC".equals(type) && !"DECIMAL".equals(type)
                || "DOUBLE PRECISION".equals(type) || "REAL".equals(type) ? null : precision;
    }
}
