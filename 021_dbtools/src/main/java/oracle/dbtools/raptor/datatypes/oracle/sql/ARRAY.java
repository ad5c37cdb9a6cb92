/*
 * Maps Oracle collections to java.sql.Array, which Datum returns as the type's class; no value
 * conversion is added here.
 */
package oracle.dbtools.raptor.datatypes.oracle.sql;

import java.sql.Array;
import oracle.dbtools.raptor.datatypes.DataTypeContext;
import oracle.dbtools.raptor.datatypes.TypeMetadata;

/**
 * Oracle SQL collections (VARRAY, nested TABLE): values are java.sql.Array.
 */
public class ARRAY extends Datum {

    protected ARRAY(DataTypeContext context, TypeMetadata typeMetadata) {
        super(context, typeMetadata);
    }

    @Override
    protected Class<?> jdbcClass() {
        return Array.class;
    }
}
