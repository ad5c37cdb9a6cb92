/*
 * Converts JDBC and driver values to display text by testing the value's type in a fixed order, so
 * the first matching branch wins. LOBs and streams are read only up to a character limit. Arrays
 * and structs recurse into stringValue for each element. Binary data becomes upper-case hex
 * through hex, and dates and numbers go to NLSUtils so they follow the session's formats. When a
 * read fails, the failure is logged and the value's toString is returned.
 */
package oracle.dbtools.raptor.utils;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.sql.Array;
import java.sql.Blob;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLXML;
import java.sql.Struct;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Turns column and bind values into display text: LOBs are read (up to a length), binary
 * values shown in hex, dates and numbers formatted as the session shows them.
 */
public final class DataTypesUtil {
    private static final Logger LOGGER = Logger.getLogger(DataTypesUtil.class.getName());
    private static final char[] HEX = "0123456789ABCDEF".toCharArray(); //$NON-NLS-1$

    /** How much of a LOB is read when no length is given (SQL*Plus's default LONG). */
    public static final int DEFAULT_LOB_LENGTH = 80;

    private DataTypesUtil() {
    }

    /** The value as text, LOBs cut to {@link #DEFAULT_LOB_LENGTH}; null stays null. */
    public static String stringValue(Object value, Connection conn) {
        return stringValue(value, conn, DEFAULT_LOB_LENGTH);
    }

    /** The value as text, LOBs and long text cut to {@code maxLength} characters; null stays null. */
    public static String stringValue(Object value, Connection conn, int maxLength) {
        if (value == null) {
            return null;
        }
        // A zero or negative maxLength means no limit; for example, 0 becomes Integer.MAX_VALUE.
        int max = maxLength <= 0 ? Integer.MAX_VALUE : maxLength;
        try {
            if (value instanceof String) {
                return (String) value;
            }
            // This is tested before the general Datum branch so that a DATE is shown in
            // NLS_DATE_FORMAT through formatAsDate, with the time of day when that format shows
            // it.
            if (value instanceof oracle.sql.DATE) {
                return NLSUtils.formatAsDate(conn, ((oracle.sql.DATE) value).timestampValue());
            }
            if (value instanceof oracle.sql.Datum) {
                Object plain = ((oracle.sql.Datum) value).toJdbc();
                // It recurses only when the conversion yields a different, non-Datum object, so
                // the same value cannot loop back here.
                if (plain != null && plain != value && !(plain instanceof oracle.sql.Datum)) {
                    return stringValue(plain, conn, maxLength);
                }
            }
            if (value instanceof Clob) {
                return readClob((Clob) value, max);
            }
            if (value instanceof SQLXML) {
                return cut(((SQLXML) value).getString(), max);
            }
            if (value instanceof Blob) {
                Blob b = (Blob) value;
                // Each byte becomes two hex characters, so only (max + 1) / 2 bytes are fetched:
                // max 80 reads 40 bytes and gives 80 characters, while max 81 reads 41 bytes and
                // gives 82. getBytes counts positions from 1.
                long len = Math.min(b.length(), (max == Integer.MAX_VALUE ? Integer.MAX_VALUE : (max + 1) / 2));
                return hex(b.getBytes(1, (int) len));
            }
            if (value instanceof byte[]) {
                return hex((byte[]) value);
            }
            if (value instanceof Array) {
                Object arr = ((Array) value).getArray();
                return arrayText(((Array) value).getBaseTypeName(), arr, conn, max);
            }
            if (value instanceof Struct) {
                Struct s = (Struct) value;
                StringBuilder sb = new StringBuilder(s.getSQLTypeName()).append('(');
                Object[] attrs = s.getAttributes();
                for (int i = 0; i < attrs.length; i++) {
                    if (i > 0) {
                        sb.append(", "); //$NON-NLS-1$
                    }
                    // Attributes recurse with the same limit, and a null attribute prints as NULL.
                    String a = stringValue(attrs[i], conn, max);
                    sb.append(a == null ? "NULL" : a); //$NON-NLS-1$
                }
                return sb.append(')').toString();
            }
            if (value instanceof ResultSet) {
                // A cursor is not fetched; this fixed label is shown in its place.
                return "CURSOR STATEMENT"; //$NON-NLS-1$
            }
            if (value instanceof Reader) {
                return readAll((Reader) value, max);
            }
            if (value instanceof InputStream) {
                // Up to max bytes are read, or 1,048,576 when there is no limit, so the hex text
                // is twice as long as the bytes read.
                return hex(((InputStream) value).readNBytes(max == Integer.MAX_VALUE ? 1 << 20 : max));
            }
            if (value instanceof Number || value instanceof java.util.Date || value instanceof java.time.temporal.Temporal) {
                return NLSUtils.format(conn, value);
            }
            // driver value types (oracle.sql.*) describe themselves
            try {
                // Only a public no-argument stringValue that returns String is used; any lookup or
                // call failure falls through to toString.
                Method m = value.getClass().getMethod("stringValue"); //$NON-NLS-1$
                if (m.getReturnType() == String.class && m.getParameterCount() == 0) {
                    return (String) m.invoke(value);
                }
            } catch (ReflectiveOperationException | RuntimeException e) {
                // no such method
            }
            return value.toString();
        } catch (SQLException | IOException e) {
            // Read failures are logged at FINE only, and the value's toString is shown instead.
            LOGGER.log(Level.FINE, e.getMessage(), e);
            return value.toString();
        }
    }

    private static String arrayText(String type, Object arr, Connection conn, int max) {
        // A null base type name leaves just the parentheses, and an array that is not an Object[]
        // prints as empty parentheses.
        StringBuilder sb = new StringBuilder(type == null ? "" : type).append('('); //$NON-NLS-1$
        if (arr instanceof Object[]) {
            Object[] a = (Object[]) arr;
            for (int i = 0; i < a.length; i++) {
                if (i > 0) {
                    sb.append(", "); //$NON-NLS-1$
                }
                String s = stringValue(a[i], conn, max);
                sb.append(s == null ? "NULL" : s); //$NON-NLS-1$
            }
        }
        return sb.append(')').toString();
    }

    private static String readClob(Clob c, int max) throws SQLException, IOException {
        try (Reader r = c.getCharacterStream()) {
            return readAll(r, max);
        }
    }

    private static String readAll(Reader r, int max) throws IOException {
        StringBuilder sb = new StringBuilder();
        char[] buf = new char[8192];
        int n;
        // Each read asks for no more than the characters still allowed, in chunks of at most 8192,
        // so the text never exceeds max. The loop ends at end of stream. With max 80, a single
        // read of up to 80 characters is made.
        while (sb.length() < max && (n = r.read(buf, 0, (int) Math.min(buf.length, (long) max - sb.length()))) > 0) {
            sb.append(buf, 0, n);
        }
        return sb.toString();
    }

    private static String cut(String s, int max) {
        // Null or short text is returned unchanged; longer text keeps its first max characters.
        return s == null || s.length() <= max ? s : s.substring(0, max);
    }

    /** Upper-case hex digits, two per byte. */
    public static String hex(byte[] bytes) {
        if (bytes == null) {
            return null;
        }
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The high nibble comes first. Masking with 0xF drops the sign extension of negative
            // bytes, so byte -1 gives "FF" and byte 10 gives "0A".
            out[2 * i] = HEX[(bytes[i] >> 4) & 0xF];
            out[2 * i + 1] = HEX[bytes[i] & 0xF];
        }
        return new String(out);
    }
}
