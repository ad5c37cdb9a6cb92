/*
 * Maps REF CURSOR values to java.sql.ResultSet, which Datum returns as the type's class; no value
 * conversion is added here.
 */
package oracle.dbtools.raptor.datatypes.oracle.sql;

import java.sql.ResultSet;
import oracle.dbtools.raptor.datatypes.DataTypeContext;
import oracle.dbtools.raptor.datatypes.TypeMetadata;

/**
 * Oracle SQL REF CURSOR: values are open result sets.
 */
public class CURSOR extends Datum {

    protected CURSOR(DataTypeContext context, TypeMetadata typeMetadata) {
        super(context, typeMetadata);
    }

    @Override
    protected Class<?> jdbcClass() {
        return ResultSet.class;
    }
}
