package oracle.dbtools.raptor.datatypes.oracle.sql;

import oracle.dbtools.raptor.datatypes.DataTypeContext;
import oracle.dbtools.raptor.datatypes.TypeMetadata;

/**
 * Oracle SQL ROWID, handled as its text.
 */
public class ROWID extends CharacterDatum {

    /**
     * Kept as its text form by CharacterDatum.
     */
    protected ROWID(DataTypeContext context, TypeMetadata typeMetadata) {
        super(context, typeMetadata);
    }
}
