/*
 * Produces MD5 digests as lower-case hex strings, from a ByteBuffer, a file or a byte array, and
 * stores the latest result. The value can also be set at construction; it stays null until given
 * or calculated.
 */
package oracle.dbtools.transfer.utility;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * An MD5 value as lower-case hex: worked out from a buffer, bytes or a file, or given as it is.
 */
public class MD5 {
    /**
     * Index 0–15 gives the hex digit for one 4-bit value.
     */
    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /**
     * Replaced by each calculate call; toString shows "null" until a value exists.
     */
    private String value;

    public MD5() {
    }

    public MD5(String value) {
        this.value = value;
    }

    public static MessageDigest getMessageDigest() {
        try {
            return MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String convertByteArrayToHexString(byte[] bytes) {
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // The mask removes the sign bits that the shift copies in from negative bytes; byte
            // 0xAB (-85) >> 4 is -6, and & 0xf gives 10, so 'a', then the low nibble gives 'b'.
            out[2 * i] = HEX[(bytes[i] >> 4) & 0xf];
            out[2 * i + 1] = HEX[bytes[i] & 0xf];
        }
        return new String(out);
    }

    /** MD5 of the buffer's remaining bytes. */
    public String calculate(ByteBuffer buf) {
        MessageDigest d = getMessageDigest();
        // Consumes the buffer: its position ends at its limit, so a second call on the same buffer
        // hashes no bytes.
        d.update(buf);
        value = convertByteArrayToHexString(d.digest());
        return value;
    }

    /** MD5 of a whole file. */
    public String calculate(String path) {
        MessageDigest d = getMessageDigest();
        // The file is read in 64 KiB chunks, so it is never held in memory whole.
        byte[] buf = new byte[64 * 1024];
        try (InputStream in = Files.newInputStream(Paths.get(path))) {
            int n;
            // The loop ends when read returns -1 at end of file.
            while ((n = in.read(buf)) > 0) {
                d.update(buf, 0, n);
            }
        } catch (IOException e) {
            // On an I/O failure the stored value is left as it was.
            throw new UncheckedIOException(e);
        }
        value = convertByteArrayToHexString(d.digest());
        return value;
    }

    public String calculate(byte[] bytes) {
        value = convertByteArrayToHexString(getMessageDigest().digest(bytes));
        return value;
    }

    public String getValue() {
        return value;
    }

    @Override
    public String toString() {
        return String.valueOf(value);
    }
}
