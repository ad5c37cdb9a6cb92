package oracle.dbtools.raptor.datatypes.oracle.sql;

import oracle.dbtools.raptor.datatypes.DataTypeContext;
import oracle.dbtools.raptor.datatypes.TypeMetadata;

/**
 * Oracle SQL CLOB and NCLOB; values are read into Strings.
 */
public class CLOB extends CharacterDatum {

    /**
     * CharacterDatum reads the whole LOB into one String.
     */
    protected CLOB(DataTypeContext context, TypeMetadata typeMetadata) {
        super(context, typeMetadata);
    }
}
