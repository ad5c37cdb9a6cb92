// Stand-in for the maker's data type library: a value of a data type.
package oracle.dbtools.raptor.datatypes;

public interface DataValue {

    DataType getDataType();

    /** The value in the requested form. */
    Object getTypedValue(ValueType valueType);

    /** The value as text (null for SQL NULL). */
    String getStringValue();

    boolean isNull();
}
