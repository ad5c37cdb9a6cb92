package oracle.dbtools.raptor.datatypes.oracle.sql;

import oracle.dbtools.raptor.datatypes.DataTypeContext;
import oracle.dbtools.raptor.datatypes.TypeMetadata;

/**
 * Oracle SQL INTERVAL DAY TO SECOND, handled as its text.
 */
public class INTERVALDS extends CharacterDatum {

    /**
     * Kept as text by CharacterDatum; the interval's format is not checked.
     */
    protected INTERVALDS(DataTypeContext context, TypeMetadata typeMetadata) {
        super(context, typeMetadata);
    }
}
