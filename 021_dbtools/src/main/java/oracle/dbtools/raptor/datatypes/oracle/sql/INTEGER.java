/*
 * Adds nothing to NUMBER, so INTEGER and SMALLINT values are BigDecimals converted exactly as
 * NUMBER converts them.
 */
package oracle.dbtools.raptor.datatypes.oracle.sql;

import oracle.dbtools.raptor.datatypes.DataTypeContext;
import oracle.dbtools.raptor.datatypes.TypeMetadata;

/**
 * Oracle SQL INTEGER and SMALLINT (NUMBER(38)).
 */
public class INTEGER extends NUMBER {

    protected INTEGER(DataTypeContext context, TypeMetadata typeMetadata) {
        super(context, typeMetadata);
    }
}
