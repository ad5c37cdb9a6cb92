package oracle.dbtools.raptor.datatypes.oracle.sql;

import oracle.dbtools.raptor.datatypes.DataTypeContext;
import oracle.dbtools.raptor.datatypes.TypeMetadata;

/**
 * Oracle SQL TIMESTAMP WITH LOCAL TIME ZONE.
 */
public class TIMESTAMPLTZ extends DATE {

    /**
     * DATE's conversion is used unchanged; values are Timestamps.
     */
    protected TIMESTAMPLTZ(DataTypeContext context, TypeMetadata typeMetadata) {
        super(context, typeMetadata);
    }
}
