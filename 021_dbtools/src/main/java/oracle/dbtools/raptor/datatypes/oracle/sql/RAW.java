/*
 * Maps RAW to byte arrays: values come in as bytes, a BLOB's content or hexadecimal text, and are
 * shown as upper-case hexadecimal.
 */
package oracle.dbtools.raptor.datatypes.oracle.sql;

import java.sql.Blob;
import java.sql.SQLException;
import oracle.dbtools.raptor.datatypes.DataTypeConnectionProvider;
import oracle.dbtools.raptor.datatypes.DataTypeContext;
import oracle.dbtools.raptor.datatypes.DataTypeIllegalArgumentException;
import oracle.dbtools.raptor.datatypes.StringType;
import oracle.dbtools.raptor.datatypes.TypeMetadata;
import oracle.dbtools.raptor.datatypes.impl.DataValueInternal;
import oracle.dbtools.raptor.datatypes.util.StringValue;

/**
 * Oracle SQL RAW: values are bytes, shown as hexadecimal.
 */
public class RAW extends Datum {

    protected RAW(DataTypeContext context, TypeMetadata typeMetadata) {
        super(context, typeMetadata);
    }

    @Override
    protected Class<?> jdbcClass() {
        return byte[].class;
    }

    /** Bytes; text is read as hexadecimal. */
    @Override
    protected Object customInternalValue(DataTypeConnectionProvider connectionProvider, Object value) {
        try {
            if (value instanceof byte[]) {
                return value;
            }
            if (value instanceof Blob) {
                Blob b = (Blob) value;
                // Blob positions start at 1, so this reads all of its bytes.
                return b.getBytes(1, (int) b.length());
            }
            String s = value.toString().trim();
            // Each byte needs exactly two digits, so text of odd length is refused before any
            // decoding.
            if (s.length() % 2 != 0) {
                throw new IllegalArgumentException("odd number of hex digits");
            }
            byte[] out = new byte[s.length() / 2];
            for (int i = 0; i < out.length; i++) {
                // Each pair is parsed in base 16 and cast to byte, so "7F" gives 127 and "FF"
                // gives -1; a non-hex pair throws NumberFormatException, caught below with the
                // other failures.
                out[i] = (byte) Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
            }
            return out;
        } catch (SQLException | RuntimeException e) {
            throw new DataTypeIllegalArgumentException(this, value, e);
        }
    }

    /** Upper-case hexadecimal text. */
    @Override
    protected StringValue customStringValue(DataTypeConnectionProvider connectionProvider, DataValueInternal value,
            StringType stringType, int maxLen) {
        byte[] b = (byte[]) value.getInternalValue();
        if (b == null) {
            // A null internal value still yields a StringValue, holding null, with the same
            // maxLen.
            return new StringValue(null, maxLen);
        }
        StringBuilder sb = new StringBuilder();
        for (byte x : b) {
            // %02X pads to two upper-case digits and prints negative bytes unsigned, so 10 becomes
            // 0A and -1 becomes FF.
            sb.append(String.format("%02X", x));
        }
        return new StringValue(sb.toString(), maxLen);
    }
}
