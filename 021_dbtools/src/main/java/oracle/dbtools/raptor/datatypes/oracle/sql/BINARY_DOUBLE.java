/*
 * Maps BINARY_DOUBLE to Double, accepting any Number or numeric text.
 */
package oracle.dbtools.raptor.datatypes.oracle.sql;

import oracle.dbtools.raptor.datatypes.DataTypeConnectionProvider;
import oracle.dbtools.raptor.datatypes.DataTypeContext;
import oracle.dbtools.raptor.datatypes.DataTypeIllegalArgumentException;
import oracle.dbtools.raptor.datatypes.TypeMetadata;

/**
 * Oracle SQL BINARY_DOUBLE: values are Double.
 */
public class BINARY_DOUBLE extends Datum {

    protected BINARY_DOUBLE(DataTypeContext context, TypeMetadata typeMetadata) {
        super(context, typeMetadata);
    }

    @Override
    protected Class<?> jdbcClass() {
        return Double.class;
    }

    @Override
    protected Object customInternalValue(DataTypeConnectionProvider connectionProvider, Object value) {
        try {
            // A Number goes through doubleValue; other values are parsed from trimmed text, so "
            // 1.5 " gives 1.5. The (Object) casts stop numeric promotion so each branch boxes by
            // itself.
            return value instanceof Number ? (Object) ((Number) value).doubleValue() : (Object) Double.valueOf(value.toString().trim());
        } catch (NumberFormatException e) {
            // Unparseable text becomes a DataTypeIllegalArgumentException carrying this type, the
            // value and the parse error.
            throw new DataTypeIllegalArgumentException(this, value, e);
        }
    }
}
