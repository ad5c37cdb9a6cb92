package oracle.dbtools.raptor.datatypes.oracle.sql;

import oracle.dbtools.raptor.datatypes.DataTypeContext;
import oracle.dbtools.raptor.datatypes.TypeMetadata;

/**
 * Oracle SQL FLOAT, REAL and DOUBLE PRECISION.
 */
public class FLOAT extends NUMBER {

    /**
     * NUMBER's BigDecimal conversion is used unchanged; no precision is enforced here.
     */
    protected FLOAT(DataTypeContext context, TypeMetadata typeMetadata) {
        super(context, typeMetadata);
    }
}
