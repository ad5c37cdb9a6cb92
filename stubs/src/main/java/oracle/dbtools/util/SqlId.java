// Stand-in for the maker's SQL_ID calculator (oracle.dbtools.util.SqlId).
package oracle.dbtools.util;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Computes the database's SQL_ID of a statement text: the last 64 bits of the MD5 of the text
 * (with a trailing NUL) written as 13 base-32 digits.
 */
public final class SqlId {
    private static final String ALPHABET = "0123456789abcdfghjkmnpqrstuvwxyz";

    private SqlId() {
    }

    public static String stmt2sqlid(String stmt) {
        if (stmt == null) {
            return null;
        }
        byte[] md5;
        try {
            md5 = MessageDigest.getInstance("MD5").digest((stmt + '\0').getBytes(StandardCharsets.UTF_8));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        long msb = le32(md5, 8);
        long lsb = le32(md5, 12);
        long value = (msb << 32) | lsb;
        char[] out = new char[13];
        for (int i = 12; i >= 0; i--) {
            out[i] = ALPHABET.charAt((int) (value & 31));
            value >>>= 5;
        }
        return new String(out);
    }

    private static long le32(byte[] b, int off) {
        return (b[off] & 0xFFL) | (b[off + 1] & 0xFFL) << 8 | (b[off + 2] & 0xFFL) << 16 | (b[off + 3] & 0xFFL) << 24;
    }
}
