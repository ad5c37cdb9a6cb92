/*
 * Maps NUMBER to BigDecimal, converting other numbers and numeric text.
 */
package oracle.dbtools.raptor.datatypes.oracle.sql;

import java.math.BigDecimal;
import oracle.dbtools.raptor.datatypes.DataTypeConnectionProvider;
import oracle.dbtools.raptor.datatypes.DataTypeContext;
import oracle.dbtools.raptor.datatypes.DataTypeIllegalArgumentException;
import oracle.dbtools.raptor.datatypes.TypeMetadata;

/**
 * Oracle SQL NUMBER: values are BigDecimal.
 */
public class NUMBER extends Datum {

    protected NUMBER(DataTypeContext context, TypeMetadata typeMetadata) {
        super(context, typeMetadata);
    }

    @Override
    protected Class<?> jdbcClass() {
        return BigDecimal.class;
    }

    /** Numbers and numeric text become BigDecimal. */
    @Override
    protected Object customInternalValue(DataTypeConnectionProvider connectionProvider, Object value) {
        try {
            if (value instanceof BigDecimal) {
                return value;
            }
            if (value instanceof Number) {
                // Going through toString keeps the digits as printed, so a double 0.1 becomes
                // exactly 0.1 rather than its long binary expansion; a NaN or infinite double
                // fails to parse.
                return new BigDecimal(value.toString());
            }
            // Text is trimmed first, so " 12.50 " gives 12.50 with scale 2, and exponent text such
            // as 1E3 is accepted.
            return new BigDecimal(value.toString().trim());
        } catch (NumberFormatException e) {
            // Unparseable text becomes a DataTypeIllegalArgumentException carrying this type, the
            // value and the parse error.
            throw new DataTypeIllegalArgumentException(this, value, e);
        }
    }
}
