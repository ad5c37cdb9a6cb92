package oracle.dbtools.raptor.datatypes.oracle.sql;

import oracle.dbtools.raptor.datatypes.DataTypeContext;
import oracle.dbtools.raptor.datatypes.TypeMetadata;

/**
 * Oracle SQL INTERVAL YEAR TO MONTH, handled as its text (e.g. +01-06).
 */
public class INTERVALYM extends CharacterDatum {

    /**
     * Kept as text by CharacterDatum; the interval's format is not checked.
     */
    protected INTERVALYM(DataTypeContext context, TypeMetadata typeMetadata) {
        super(context, typeMetadata);
    }
}
