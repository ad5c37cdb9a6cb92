// Stand-in for the maker's data type library: a marshalled value that cannot be read back.
package oracle.dbtools.raptor.datatypes;

public class DataTypeMarshallingException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    private final transient DataType dataType;

    public DataTypeMarshallingException(Throwable cause, DataType dataType) {
        super("Cannot unmarshal value of data type " + (dataType == null ? "?" : dataType.getTypeMetadata().get_data_type()), cause);
        this.dataType = dataType;
    }

    public DataType getDataType() {
        return dataType;
    }
}
