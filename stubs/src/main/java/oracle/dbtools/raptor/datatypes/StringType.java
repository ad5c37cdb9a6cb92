// Stand-in for the maker's data type library: how values are rendered as text.
package oracle.dbtools.raptor.datatypes;

public enum StringType {
    DEFAULT, REST, GENERIC
}
