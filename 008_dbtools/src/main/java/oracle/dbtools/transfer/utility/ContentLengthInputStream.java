/*
 * Wraps a stream and counts the bytes actually read, so that available() can report the declared
 * length minus that count. With an unknown length, available() returns whatever the wrapped stream
 * reports.
 */
package oracle.dbtools.transfer.utility;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * A stream of known length (-1 when unknown): available() reports the bytes still to come.
 */
public class ContentLengthInputStream extends FilterInputStream {
    private final long length;
    private long read;

    public ContentLengthInputStream(InputStream in, long length) {
        super(in);
        this.length = length;
    }

    public long getContentLength() {
        return length;
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b >= 0) {
            // End of stream (-1) is not counted.
            read++;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0) {
            read += n;
        }
        return n;
    }

    @Override
    public int available() throws IOException {
        if (length < 0) {
            return super.available();
        }
        // With length 100 and 30 bytes read, this gives 70; it never goes below 0 if more was read
        // than declared, and it is capped at Integer.MAX_VALUE for long lengths.
        return (int) Math.min(Integer.MAX_VALUE, Math.max(0, length - read));
    }
}
