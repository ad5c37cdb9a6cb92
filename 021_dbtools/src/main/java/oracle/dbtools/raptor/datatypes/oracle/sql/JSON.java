/*
 * Treats JSON as text through CharacterDatum, differing only in that getEncodeAs returns
 * EncodeAs.JSON instead of the inherited choice.
 */
package oracle.dbtools.raptor.datatypes.oracle.sql;

import oracle.dbtools.raptor.datatypes.DataTypeContext;
import oracle.dbtools.raptor.datatypes.EncodeAs;
import oracle.dbtools.raptor.datatypes.TypeMetadata;

/**
 * Oracle SQL JSON, handled as its JSON text.
 */
public class JSON extends CharacterDatum {

    protected JSON(DataTypeContext context, TypeMetadata typeMetadata) {
        super(context, typeMetadata);
    }

    @Override
    public EncodeAs getEncodeAs() {
        return EncodeAs.JSON;
    }
}
