// Stand-in for the maker's data type library: a value that a data type cannot take.
package oracle.dbtools.raptor.datatypes;

public class DataTypeIllegalArgumentException extends IllegalArgumentException {

    private static final long serialVersionUID = 1L;

    private final transient DataType dataType;
    private final transient Object value;

    public DataTypeIllegalArgumentException(DataType dataType, Object value) {
        this(dataType, value, null);
    }

    public DataTypeIllegalArgumentException(DataType dataType, Object value, Throwable cause) {
        super("Invalid value for data type " + (dataType == null ? "?" : dataType.getTypeMetadata().get_data_type()) + ": " + value,
                cause);
        this.dataType = dataType;
        this.value = value;
    }

    public DataType getDataType() {
        return dataType;
    }

    public Object getValue() {
        return value;
    }
}
