/*
 * Wraps a stream, counts the bytes returned by both read methods, and writes one fine-level log
 * line with that count and the wrapped stream when it is closed.
 */
package oracle.dbtools.transfer.utility;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.util.Logger;

/**
 * Logs how many bytes were read when the stream is closed.
 */
public class InputStreamLoggingWrapper extends FilterInputStream {
    private long count;

    public InputStreamLoggingWrapper(InputStream in) {
        super(in);
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b >= 0) {
            count++;
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0) {
            count += n;
        }
        return n;
    }

    @Override
    public void close() throws IOException {
        // Logs before closing, so the line appears even if the close itself throws.
        Logger.fine(getClass(), count + " bytes read from " + in);
        super.close();
    }
}
