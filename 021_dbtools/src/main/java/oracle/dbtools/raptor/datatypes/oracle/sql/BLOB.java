package oracle.dbtools.raptor.datatypes.oracle.sql;

import oracle.dbtools.raptor.datatypes.DataTypeContext;
import oracle.dbtools.raptor.datatypes.TypeMetadata;

/**
 * Oracle SQL BLOB: values are read into bytes.
 */
public class BLOB extends RAW {

    /**
     * Uses RAW's conversion: a Blob is read whole into one byte array.
     */
    protected BLOB(DataTypeContext context, TypeMetadata typeMetadata) {
        super(context, typeMetadata);
    }
}
