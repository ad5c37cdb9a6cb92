// Stand-in for the maker's driver JSON value type; toString() gives the JSON text.
package oracle.sql.json;

public interface OracleJsonValue {

    enum OracleJsonType {
        OBJECT, ARRAY, STRING, DECIMAL, DOUBLE, TRUE, FALSE, NULL
    }

    OracleJsonType getOracleJsonType();
}
