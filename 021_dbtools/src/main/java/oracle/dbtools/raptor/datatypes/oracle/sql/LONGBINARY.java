/*
 * Gives LONG RAW the byte handling of RAW unchanged: hexadecimal text in, upper-case hexadecimal
 * out.
 */
package oracle.dbtools.raptor.datatypes.oracle.sql;

import oracle.dbtools.raptor.datatypes.DataTypeContext;
import oracle.dbtools.raptor.datatypes.TypeMetadata;

/**
 * Oracle SQL LONG RAW.
 */
public class LONGBINARY extends RAW {

    protected LONGBINARY(DataTypeContext context, TypeMetadata typeMetadata) {
        super(context, typeMetadata);
    }
}
