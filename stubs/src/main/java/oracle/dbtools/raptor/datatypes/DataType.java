// Stand-in for the maker's data type library: one SQL data type. Values are kept in an
// internal form (customInternalValue) and handed out as text, JDBC or driver values; subclasses
// override the custom* hooks.
package oracle.dbtools.raptor.datatypes;

import java.sql.Types;

import oracle.dbtools.raptor.datatypes.impl.DataValueInternal;
import oracle.dbtools.raptor.datatypes.marshal.DataValueMarshalHandler;
import oracle.dbtools.raptor.datatypes.util.StringValue;

import org.xml.sax.SAXException;

public abstract class DataType {

    private final DataTypeContext context;
    private final TypeMetadata typeMetadata;

    protected DataType(DataTypeContext context, TypeMetadata typeMetadata) {
        this.context = context;
        this.typeMetadata = typeMetadata;
    }

    public DataTypeContext getDataTypeContext() {
        return context;
    }

    public TypeMetadata getTypeMetadata() {
        return typeMetadata;
    }

    protected DataTypeConnectionProvider getConnectionProvider() {
        return context == null ? null : context.getDataTypeConnectionProvider();
    }

    /** A value of this type; an unsuitable value throws DataTypeIllegalArgumentException. */
    public DataValue getDataValue(Object value) {
        Object internal = value == null ? null : customInternalValue(getConnectionProvider(), value);
        return new oracle.dbtools.raptor.datatypes.impl.DataValueImpl(this, internal);
    }

    /** The java.sql.Types (or driver) code used to bind or register values of this type. */
    public int getSqlDataType(ValueType valueType) {
        return customSqlDataType(valueType);
    }

    public Class<?> getTypedClass(ValueType valueType) {
        return customTypedClass(getConnectionProvider(), valueType);
    }

    public Object getTypedValue(DataValueInternal value, ValueType valueType) {
        return value.getInternalValue() == null ? null : customTypedValue(getConnectionProvider(), value, valueType);
    }

    public StringValue getStringValue(DataValueInternal value, StringType stringType, int maxLen) {
        return customStringValue(getConnectionProvider(), value, stringType, maxLen);
    }

    /** Writes the value to the marshal handler under the given name. */
    public void marshal(DataValueInternal value, DataValueMarshalHandler hd, String name) throws SAXException {
        customMarshal(getConnectionProvider(), value, hd, name);
    }

    public <P extends DataBinding> BindingStrategy getBind(BindContext bindContext, P bind) {
        return new oracle.dbtools.raptor.datatypes.strategies.GenericBinding<P>(bindContext, bind);
    }

    public EncodeAs getEncodeAs() {
        return EncodeAs.TEXT;
    }

    /** Unmarshalling: a value begins; the returned state is kept in the NamedValue passed to the next calls. */
    public Object startDataValue(String name, boolean isNull) {
        return isNull ? null : new StringBuilder();
    }

    @SuppressWarnings("rawtypes")
    public void bodyDataValue(NamedValue dv, char[] ch, int start, int length) {
        Object state = dv.getValue();
        if (state instanceof StringBuilder) {
            ((StringBuilder) state).append(ch, start, length);
        }
    }

    @SuppressWarnings("rawtypes")
    public DataValue endDataValue(NamedValue dv) {
        Object state = dv.getValue();
        return getDataValue(state == null ? null : state.toString());
    }

    protected int customSqlDataType(ValueType valueType) {
        Integer code = typeMetadata == null ? null : typeMetadata.get_type_code();
        return code == null ? Types.OTHER : code;
    }

    protected Class<?> customTypedClass(DataTypeConnectionProvider connectionProvider, ValueType valueType) {
        return Object.class;
    }

    protected Object customInternalValue(DataTypeConnectionProvider connectionProvider, Object value) {
        return value;
    }

    protected Object customTypedValue(DataTypeConnectionProvider connectionProvider, DataValueInternal value, ValueType valueType) {
        return value.getInternalValue();
    }

    protected StringValue customStringValue(DataTypeConnectionProvider connectionProvider, DataValueInternal value,
            StringType stringType, int maxLen) {
        Object v = value.getInternalValue();
        return new StringValue(v == null ? null : v instanceof java.math.BigDecimal ? ((java.math.BigDecimal) v).toPlainString() : v.toString(), maxLen);
    }

    protected void customMarshal(DataTypeConnectionProvider connectionProvider, DataValueInternal value, DataValueMarshalHandler hd,
            String name) throws SAXException {
        hd.bodyDataValue(this, name, getStringValue(value, hd.getStringType(), -1).toString());
    }

    @Override
    public String toString() {
        return typeMetadata == null ? super.toString() : String.valueOf(typeMetadata.get_data_type());
    }
}
