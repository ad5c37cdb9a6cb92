// Stand-in for the maker's secret-holding byte buffer (oracle.dbtools.core.secrets.BinarySecret).
package oracle.dbtools.core.secrets;

import java.util.Arrays;

/**
 * Holds secret bytes and wipes them on close.
 */
public final class BinarySecret implements AutoCloseable {
    private byte[] bytes;

    private BinarySecret(byte[] bytes) {
        this.bytes = bytes;
    }

    /** Takes over the array (no copy). */
    public static BinarySecret of(byte[] bytes) {
        return new BinarySecret(bytes);
    }

    public static BinarySecret copyOf(BinarySecret other) {
        return new BinarySecret(other == null || other.bytes == null ? null : other.bytes.clone());
    }

    public boolean isPresent() {
        return bytes != null;
    }

    /** A copy of the bytes, or null when empty; the caller should wipe it. */
    public byte[] toByteArray() {
        return bytes == null ? null : bytes.clone();
    }

    @Override
    public void close() {
        if (bytes != null) {
            Arrays.fill(bytes, (byte) 0);
            bytes = null;
        }
    }
}
