/*
 * Wraps a stream and feeds a monitor: construction restarts the monitor at 0 with the given total,
 * each successful read adds the bytes returned, and the first close ends it. With a null monitor,
 * the wrapper only passes reads through.
 */
package oracle.dbtools.transfer.utility;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import oracle.dbtools.transfer.task.TransferTaskProgressMonitor;

/**
 * Reports the bytes read to a progress monitor (which may be null), ending it on close.
 */
public class InputStreamProgressWrapper extends FilterInputStream {
    private final TransferTaskProgressMonitor monitor;
    private boolean ended;

    public InputStreamProgressWrapper(InputStream in, TransferTaskProgressMonitor monitor, long total) {
        super(in);
        this.monitor = monitor;
        if (monitor != null) {
            // The monitor's name is the wrapped stream's toString, and its unit is left null.
            monitor.init(0, null, String.valueOf(in), total);
        }
    }

    @Override
    public int read() throws IOException {
        int b = super.read();
        if (b >= 0 && monitor != null) {
            monitor.count(1);
        }
        return b;
    }

    @Override
    public int read(byte[] b, int off, int len) throws IOException {
        int n = super.read(b, off, len);
        if (n > 0 && monitor != null) {
            monitor.count(n);
        }
        return n;
    }

    @Override
    public void close() throws IOException {
        super.close();
        // The flag stops a second close from ending the monitor again; if super.close throws, the
        // monitor is not ended.
        if (monitor != null && !ended) {
            ended = true;
            monitor.end();
        }
    }
}
