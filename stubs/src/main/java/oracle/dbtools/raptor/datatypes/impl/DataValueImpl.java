// Stand-in for the maker's data type library: the plain data value.
package oracle.dbtools.raptor.datatypes.impl;

import oracle.dbtools.raptor.datatypes.DataType;
import oracle.dbtools.raptor.datatypes.StringType;
import oracle.dbtools.raptor.datatypes.ValueType;

public class DataValueImpl implements DataValueInternal {

    private final DataType dataType;
    private final Object internalValue;

    public DataValueImpl(DataType dataType, Object internalValue) {
        this.dataType = dataType;
        this.internalValue = internalValue;
    }

    @Override
    public DataType getDataType() {
        return dataType;
    }

    @Override
    public Object getInternalValue() {
        return internalValue;
    }

    @Override
    public Object getTypedValue(ValueType valueType) {
        return dataType.getTypedValue(this, valueType);
    }

    @Override
    public String getStringValue() {
        return internalValue == null ? null : dataType.getStringValue(this, StringType.DEFAULT, -1).toString();
    }

    @Override
    public boolean isNull() {
        return internalValue == null;
    }

    @Override
    public String toString() {
        String s = getStringValue();
        return s == null ? "" : s;
    }
}
