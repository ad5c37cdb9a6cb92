/*
 * Gives CHAR and NCHAR the String handling of CharacterDatum with nothing added.
 */
package oracle.dbtools.raptor.datatypes.oracle.sql;

import oracle.dbtools.raptor.datatypes.DataTypeContext;
import oracle.dbtools.raptor.datatypes.TypeMetadata;

/**
 * Oracle SQL CHAR and NCHAR.
 */
public class CHAR extends CharacterDatum {

    protected CHAR(DataTypeContext context, TypeMetadata typeMetadata) {
        super(context, typeMetadata);
    }
}
