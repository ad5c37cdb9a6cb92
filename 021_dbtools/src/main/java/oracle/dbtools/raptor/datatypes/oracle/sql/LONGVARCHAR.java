/*
 * Gives LONG the String handling of CharacterDatum unchanged, so its values convert like any other
 * text type.
 */
package oracle.dbtools.raptor.datatypes.oracle.sql;

import oracle.dbtools.raptor.datatypes.DataTypeContext;
import oracle.dbtools.raptor.datatypes.TypeMetadata;

/**
 * Oracle SQL LONG.
 */
public class LONGVARCHAR extends CharacterDatum {

    protected LONGVARCHAR(DataTypeContext context, TypeMetadata typeMetadata) {
        super(context, typeMetadata);
    }
}
