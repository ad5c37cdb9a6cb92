/*
 * Adds no behaviour of its own: TIMESTAMP values are converted and formatted entirely by the
 * inherited DATE handling.
 */
package oracle.dbtools.raptor.datatypes.oracle.sql;

import oracle.dbtools.raptor.datatypes.DataTypeContext;
import oracle.dbtools.raptor.datatypes.TypeMetadata;

/**
 * Oracle SQL TIMESTAMP.
 */
public class TIMESTAMP extends DATE {

    protected TIMESTAMP(DataTypeContext context, TypeMetadata typeMetadata) {
        super(context, typeMetadata);
    }
}
