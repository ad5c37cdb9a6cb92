package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * The output stream of a context. Everything written goes to the main stream (the console or the
 * host's window) and, while SPOOL is on, to the spool buffer the context holds under
 * {@link ScriptRunnerContext#SPOOLOUTBUFFER}. The main stream can be swapped while the wrapper
 * stays the same object.
 */
public class WrapListenBufferOutputStream extends BufferedOutputStream {

    private BufferedOutputStream mainStream;
    private final ScriptRunnerContext ctx;

    public WrapListenBufferOutputStream(BufferedOutputStream out) {
        this(out, null);
    }

    public WrapListenBufferOutputStream(BufferedOutputStream out, ScriptRunnerContext ctx) {
        // The superclass buffer is bypassed. Every write in this class goes straight to
        // mainStream.
        super(out);
        this.mainStream = out;
        this.ctx = ctx;
    }

    public BufferedOutputStream getMainStream() {
        return mainStream;
    }

    /** Flushes the old main stream and writes to the given one from now on. */
    public synchronized void replaceMainStream(BufferedOutputStream out) throws IOException {
        // The old stream is flushed first, so bytes still buffered in it are pushed out before it
        // is dropped.
        if (mainStream != null) {
            mainStream.flush();
        }
        mainStream = out;
        // The inherited out field is kept in step with mainStream.
        this.out = out;
    }

    protected ScriptRunnerContext getScriptRunnerContext() {
        return ctx;
    }

    private OutputStream getSpool() {
        if (ctx == null) {
            return null;
        }
        Object spool = ctx.getProperty(ScriptRunnerContext.SPOOLOUTBUFFER);
        // A spool entry that is this wrapper itself is ignored, so a write cannot loop back into
        // itself.
        return (spool instanceof OutputStream && spool != this) ? (OutputStream) spool : null;
    }

    @Override
    public synchronized void write(int b) throws IOException {
        // The main stream is written first. If it throws, the spool does not get the bytes.
        mainStream.write(b);
        OutputStream spool = getSpool();
        if (spool != null) {
            spool.write(b);
        }
    }

    @Override
    public synchronized void write(byte[] b, int off, int len) throws IOException {
        mainStream.write(b, off, len);
        OutputStream spool = getSpool();
        if (spool != null) {
            spool.write(b, off, len);
        }
    }

    @Override
    public void write(byte[] b) throws IOException {
        write(b, 0, b.length);
    }

    /** Writes to the main stream only, not to the spool file. */
    public synchronized void writeToNotSpool(byte[] b) throws IOException {
        // This is for text that must show on screen but stay out of the spool file.
        mainStream.write(b, 0, b.length);
    }

    @Override
    public synchronized void flush() throws IOException {
        mainStream.flush();
        OutputStream spool = getSpool();
        if (spool != null) {
            spool.flush();
        }
    }

    @Override
    public void close() throws IOException {
        // Close only flushes. Neither stream is closed, so the wrapper stays usable.
        flush();
    }
}
