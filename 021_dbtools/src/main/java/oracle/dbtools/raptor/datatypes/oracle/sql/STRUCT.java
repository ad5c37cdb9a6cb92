/*
 * Maps Oracle SQL object-type columns to a datum whose JDBC value class is java.sql.Struct; all
 * other behaviour comes from Datum.
 */
package oracle.dbtools.raptor.datatypes.oracle.sql;

import java.sql.Struct;
import oracle.dbtools.raptor.datatypes.DataTypeContext;
import oracle.dbtools.raptor.datatypes.TypeMetadata;

/**
 * Oracle SQL object types: values are java.sql.Struct.
 */
public class STRUCT extends Datum {

    protected STRUCT(DataTypeContext context, TypeMetadata typeMetadata) {
        super(context, typeMetadata);
    }

    @Override
    protected Class<?> jdbcClass() {
        return Struct.class;
    }
}
