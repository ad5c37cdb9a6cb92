/*
 * Shared base for text-valued types: the JDBC class is String, and any value is turned into a
 * String, reading a CLOB's whole content where needed.
 */
package oracle.dbtools.raptor.datatypes.oracle.sql;

import java.sql.Clob;
import java.sql.SQLException;

import oracle.dbtools.raptor.datatypes.DataTypeConnectionProvider;
import oracle.dbtools.raptor.datatypes.DataTypeContext;
import oracle.dbtools.raptor.datatypes.DataTypeIllegalArgumentException;
import oracle.dbtools.raptor.datatypes.TypeMetadata;

/**
 * Base of the character types: values are Strings.
 */
public abstract class CharacterDatum extends Datum {

    protected CharacterDatum(DataTypeContext context, TypeMetadata typeMetadata) {
        super(context, typeMetadata);
    }

    @Override
    protected Class<?> jdbcClass() {
        return String.class;
    }

    /** Text values; character LOBs are read into a String, other objects use their text form. */
    @Override
    protected Object customInternalValue(DataTypeConnectionProvider connectionProvider, Object value) {
        // Clob positions start at 1, so this reads the full content; a read error becomes a
        // DataTypeIllegalArgumentException.
        if (value instanceof Clob) {
            try {
                Clob clob = (Clob) value;
                return clob.getSubString(1, (int) clob.length());
            } catch (SQLException e) {
                throw new DataTypeIllegalArgumentException(this, value, e);
            }
        }
        // A char array's own toString gives an identity text, not its characters, so the array is
        // copied into a String.
        if (value instanceof char[]) {
            return new String((char[]) value);
        }
        return value.toString();
    }
}
