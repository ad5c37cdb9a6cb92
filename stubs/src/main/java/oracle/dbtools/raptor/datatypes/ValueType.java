// Stand-in for the maker's data type library: the forms a value can be asked for in
// (DEFAULT: the natural Java form; JDBC: what JDBC getObject returns; DATUM: the driver value type).
package oracle.dbtools.raptor.datatypes;

public enum ValueType {
    DEFAULT, JDBC, DATUM
}
