/*
 * Maps BOOLEAN to Boolean, turning Booleans, numbers and text into true or false.
 */
package oracle.dbtools.raptor.datatypes.oracle.sql;

import oracle.dbtools.raptor.datatypes.DataTypeConnectionProvider;
import oracle.dbtools.raptor.datatypes.DataTypeContext;
import oracle.dbtools.raptor.datatypes.TypeMetadata;

/**
 * Oracle SQL BOOLEAN.
 */
public class BOOLEAN extends Datum {

    protected BOOLEAN(DataTypeContext context, TypeMetadata typeMetadata) {
        super(context, typeMetadata);
    }

    @Override
    protected Class<?> jdbcClass() {
        return Boolean.class;
    }

    /** Booleans; numbers are true unless zero; text TRUE/YES/Y/1/ON is true. */
    @Override
    protected Object customInternalValue(DataTypeConnectionProvider connectionProvider, Object value) {
        if (value instanceof Boolean) {
            return value;
        }
        if (value instanceof Number) {
            // Compared as double, so 0.5 is true while 0 and -0.0 are false.
            return ((Number) value).doubleValue() != 0;
        }
        String s = value.toString().trim().toUpperCase(java.util.Locale.ROOT);
        // Any other text is false rather than an error, so "no" and "maybe" both give false;
        // upper-casing with Locale.ROOT keeps "yes" matching under any default locale.
        return s.equals("TRUE") || s.equals("YES") || s.equals("Y") || s.equals("1") || s.equals("ON");
    }
}
