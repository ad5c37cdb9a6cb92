/*
 * Maps BINARY_FLOAT to Float, accepting any Number or numeric text.
 */
package oracle.dbtools.raptor.datatypes.oracle.sql;

import oracle.dbtools.raptor.datatypes.DataTypeConnectionProvider;
import oracle.dbtools.raptor.datatypes.DataTypeContext;
import oracle.dbtools.raptor.datatypes.DataTypeIllegalArgumentException;
import oracle.dbtools.raptor.datatypes.TypeMetadata;

/**
 * Oracle SQL BINARY_FLOAT: values are Float.
 */
public class BINARY_FLOAT extends Datum {

    protected BINARY_FLOAT(DataTypeContext context, TypeMetadata typeMetadata) {
        super(context, typeMetadata);
    }

    @Override
    protected Class<?> jdbcClass() {
        return Float.class;
    }

    @Override
    protected Object customInternalValue(DataTypeConnectionProvider connectionProvider, Object value) {
        try {
            // A Number goes through floatValue, so a double 0.1 loses precision and values beyond
            // float range become infinity; text is trimmed and parsed, so "2.5" gives 2.5f.
            return value instanceof Number ? (Object) ((Number) value).floatValue() : (Object) Float.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            // Unparseable text becomes a DataTypeIllegalArgumentException carrying this type, the
            // value and the parse error.
            throw new DataTypeIllegalArgumentException(this, value, e);
        }
    }
}
