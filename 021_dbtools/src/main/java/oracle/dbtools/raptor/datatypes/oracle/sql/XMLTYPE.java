package oracle.dbtools.raptor.datatypes.oracle.sql;

import oracle.dbtools.raptor.datatypes.DataTypeContext;
import oracle.dbtools.raptor.datatypes.TypeMetadata;

/**
 * Oracle SQL XMLTYPE, handled as its XML text.
 */
public class XMLTYPE extends CharacterDatum {

    /**
     * Kept as text by CharacterDatum; the XML is not checked.
     */
    protected XMLTYPE(DataTypeContext context, TypeMetadata typeMetadata) {
        super(context, typeMetadata);
    }
}
