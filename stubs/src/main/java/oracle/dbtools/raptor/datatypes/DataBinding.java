// Stand-in for the maker's data type library: one bind of a statement (its position and value).
package oracle.dbtools.raptor.datatypes;

public interface DataBinding {

    /** 1-based bind position. */
    int getPosition();

    DataType getDataType();

    /** The IN value (null for SQL NULL or a pure OUT bind). */
    DataValue getDataValue();

    /** True for OUT and IN OUT binds. */
    boolean isOutput();
}
