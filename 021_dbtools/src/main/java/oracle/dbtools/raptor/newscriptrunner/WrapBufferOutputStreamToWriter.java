/*
 * Turns bytes written to this stream into lines on a BufferedWriter by passing copied byte chunks
 * across a bounded queue to a background thread. setOut shuts down any previous thread, then
 * creates a fresh queue and OutputRedirectorForSpool thread. Each write is admitted under
 * lifecycleLock, copied and put on the queue, and it blocks while 1024 chunks are pending. The
 * thread reads the queue through QueueInputStream and a reader in the context's encoding, and
 * writes each line followed by the current terminator. Shutdown refuses new writes, waits for
 * in-flight writes, enqueues an end marker and joins the thread within one two-second deadline,
 * and interrupts the thread if that runs out.
 */
package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.charset.Charset;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

public class WrapBufferOutputStreamToWriter extends BufferedOutputStream {
    /**
     * Bounds the number of pending chunks, not bytes; once it is full, put blocks the writing
     * thread until the redirector catches up.
     */
    private static final int DEFAULT_QUEUE_CAPACITY = 1024;
    /**
     * One budget for the whole of shutdown, shared by waiting for in-flight writes, enqueueing the
     * end marker and joining the thread.
     */
    private static final long CLOSE_TIMEOUT_MILLIS = 2000L;
    /**
     * Zero-length sentinel that QueueInputStream recognises by its endOfStream flag; it carries no
     * data.
     */
    private static final Chunk END_OF_STREAM = new Chunk(new byte[0], 0, 0, true);

    /**
     * Guards queue, outputRedirectorForSpool, admittedWrites and the closing/closed changes, and
     * is the monitor that shutdown waits on for in-flight writes.
     */
    private final Object lifecycleLock = new Object();
    /**
     * Replaced by every setOut, so a write that was admitted earlier keeps the queue it captured
     * in admitWrite rather than reading this field again.
     */
    private BlockingQueue<Chunk> queue = new LinkedBlockingQueue<>(DEFAULT_QUEUE_CAPACITY);
    /**
     * Set at the start of shutdown so admitWrite turns away new writes; only setOut clears it
     * again.
     */
    private volatile boolean closing = false;
    /**
     * Set by the redirector thread when it finishes, and only if it is still the current
     * redirector.
     */
    private volatile boolean closed = false;
    private volatile OutputRedirectorForSpool outputRedirectorForSpool = null;
    /**
     * Writes that passed admitWrite but have not yet finished putting their chunk; changed only
     * under lifecycleLock.
     */
    private int admittedWrites = 0;
    /**
     * Appended after every line the redirector reads, so input line endings are replaced: "a\r\nb"
     * comes out as "a", terminator, "b", terminator.
     */
    private String m_terminator = System.lineSeparator();

    public WrapBufferOutputStreamToWriter(OutputStream out) {
        //write to array pipe.. overriding most of the rest.. we take priority so it works
        super(new BufferedOutputStream(new ByteArrayOutputStream()));
    }

    public WrapBufferOutputStreamToWriter(OutputStream out, int size) {
        //write to array pipe.. overriding most of the rest.. we take priority so it works
        super(new BufferedOutputStream(new ByteArrayOutputStream()), size);
    }

    /**
     * Until this has been called, or after a shutdown, admitWrite finds no redirector and writes
     * are dropped. The old thread is drained before the lock is taken, and the new thread is
     * started inside the lock, so no write is admitted to a queue whose reader has not started.
     */
    public void setOut(ScriptRunnerContext ctx, BufferedWriter writer) throws IOException {
        shutdownQuietly();

        synchronized (lifecycleLock) {
            queue = newQueue();
            closing = false;
            closed = false;
            outputRedirectorForSpool = new OutputRedirectorForSpool(queue, ctx, writer);
            outputRedirectorForSpool.start();
        }
    }

    BlockingQueue<Chunk> newQueue() {
        return new LinkedBlockingQueue<>(DEFAULT_QUEUE_CAPACITY);
    }

    /**
     * Returns null before setOut and after shutdown has cleared the redirector.
     */
    public Thread getThread() {
        return outputRedirectorForSpool;
    }

    /**
     * Data reaches the writer only as the redirector reads it, and the writer is flushed once when
     * that thread ends.
     */
    @Override
    public void flush() throws IOException {
        //don't do anything for auto flush
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        // Returns before admission, so no empty chunk is queued.
        if (len == 0) return;

        // Null means no redirector is running or shutdown has begun; the bytes are discarded
        // without an error.
        BlockingQueue<Chunk> admittedQueue = admitWrite();
        if (admittedQueue == null) {
            return;
        }

        try {
            // The bytes are copied because the caller may reuse its array as soon as write
            // returns, while the chunk can still be waiting in the queue.
            byte[] copy = new byte[len];
            System.arraycopy(b, off, copy, 0, len);
            admittedQueue.put(new Chunk(copy, 0, len));
        } catch (InterruptedException e) {
            // An interrupt while blocked on a full queue loses this chunk; the interrupt flag is
            // restored for the caller.
            Thread.currentThread().interrupt();
        } finally {
            // Runs in finally so a shutdown waiting on admittedWrites is woken even when put is
            // interrupted.
            completeAdmittedWrite();
        }
    }

    @Override
    public void write(int b) throws IOException {
        BlockingQueue<Chunk> admittedQueue = admitWrite();
        if (admittedQueue == null) {
            return;
        }

        // Only the low eight bits of the int are kept, as the OutputStream contract requires.
        byte[] buffer = { (byte) b };
        try {
            admittedQueue.put(new Chunk(buffer, 0, buffer.length));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        } finally {
            completeAdmittedWrite();
        }
    }
    
    /**
     * Stops the spool redirector, letting it drain what was already queued.
     */
    @Override
    public void close() throws IOException {
        // The writer is not closed here directly; the redirector flushes and closes it once it
        // reads the end marker or is interrupted. setOut can start a new redirector afterwards.
        shutdownQuietly();
    }

    @Override
    public void write(byte[] b) throws IOException {
        // A null array is ignored instead of throwing.
        if (b != null) {
            write(b, 0, b.length);
        }
    }

    /**
     * The redirector reads this field for every line, so a change applies to lines it writes
     * later.
     */
    public void setTerminator(String terminator) {
        m_terminator = terminator;
    }

    public String getTerminator() {
        return m_terminator;
    }

    class OutputRedirectorForSpool extends Thread {
        private final BlockingQueue<Chunk> inputQueue;
        private final String encoding;
        private final BufferedWriter writer;

        OutputRedirectorForSpool(BlockingQueue<Chunk> inputQueue,
                                 ScriptRunnerContext ctx, BufferedWriter writer) {
            this.inputQueue = inputQueue;

            // Falls back to the JVM default charset when there is no context or the context has no
            // encoding.
            this.encoding = ((ctx != null) && (ctx.getEncoding() != null)) ? ctx.getEncoding() :
                    (Charset.defaultCharset().name());
            this.writer = writer;
        }

        @Override
        public void run() {
            // Reading ends when QueueInputStream reports -1, which happens at the end marker or on
            // interrupt; try-with-resources then closes the reader.
            try (BufferedReader br = new BufferedReader(
                    new InputStreamReader(new QueueInputStream(inputQueue), encoding))) {
                //read the data
                String line;
                // readLine also returns a trailing line that has no line ending, so the last
                // partial line still gets a terminator.
                while ((line = br.readLine()) != null) {
                    writer.write(line);
                    writer.write(m_terminator);
                }
            } catch (IOException e) {
                // The first stack frame is the log message; for example, an unknown encoding name
                // makes the InputStreamReader constructor throw here, before any line is read.
                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getStackTrace()[0].toString(), e);
            } finally {
                try {
                    // Flush and close failures are swallowed so the closed flag below is still
                    // set.
                    writer.flush();
                } catch (IOException e) { }
                try {
                    writer.close();
                } catch (IOException e) { }
                synchronized (lifecycleLock) {
                    // A redirector that has been replaced by a later setOut must not mark the
                    // newer one closed.
                    if (outputRedirectorForSpool == this) {
                        closed = true;
                    }
                }
            }
        }
    }

    //Since we can't be sure what data is going to be written to us.. we reference by array
    //a more efficient implementation may be posible if we translate the string at the time
    //of receipt.. more complex.. not sure if it matters.. (a writer pipe would be better but this does solve our problems)
    static class Chunk {
        /**
         * buf from off up to off + len is the data; write copies its bytes, so the array is not
         * shared with the caller.
         */
        final byte[] buf;
        final int off;
        final int len;
        /**
         * True only for the END_OF_STREAM sentinel.
         */
        final boolean endOfStream;

        Chunk(byte[] buf, int off, int len) {
            this(buf, off, len, false);
        }

        Chunk(byte[] buf, int off, int len, boolean endOfStream) {
            this.buf = buf;
            this.off = off;
            this.len = len;
            this.endOfStream = endOfStream;
        }
    }

    /**
     * Presents the queue as a byte stream: current, pos and end mark the unread part of the chunk
     * taken most recently.
     */
    class QueueInputStream extends InputStream {

        private final BlockingQueue<Chunk> inputQueue;
        private byte[] current;
        private int pos;
        private int end;
        private boolean endOfStream;

        QueueInputStream(BlockingQueue<Chunk> inputQueue) {
            this.inputQueue = inputQueue;
        }

        @Override
        public int read() throws IOException {
            // -1 means the end marker arrived or the reading thread was interrupted.
            if (!fillBufferIfEmpty()) return -1;
            // The mask makes byte 0xFF return 255 rather than -1, which would read as end of
            // stream.
            return (current[pos++] & 0xff); //mask off sign extended bits
        }

        @Override
        public int read(byte[] b, int off, int len) throws IOException {
            if (!fillBufferIfEmpty()) return -1;
            // Never reads past the current chunk, so a call can return fewer bytes than asked: 3
            // bytes left with len 8 returns 3.
            int n = Math.min(len, end - pos);
            System.arraycopy(current, pos, b, off, n);
            pos += n;
            return n;
        }

        private boolean fillBufferIfEmpty() {
            // Once the end marker has been seen, every later read returns -1 without touching the
            // queue.
            if (endOfStream) return false;

            // Starts with pos == end == 0, so the first call takes a chunk; the loop also skips
            // zero-length chunks.
            while (pos == end) {
                try {
                    Chunk chunk = inputQueue.take();
                    if (chunk.endOfStream) {
                        endOfStream = true;
                        return false;
                    }
                    current = chunk.buf;
                    pos = chunk.off;
                    end = chunk.off + chunk.len;
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    // An interrupt is reported as end of stream so the reader stops, but
                    // endOfStream stays false.
                    return false;
                }
            }
            return true;
        }
    }

    /**
     * Returns the queue captured under the lock together with the admission, so a setOut that
     * swaps queues cannot redirect a write already in flight.
     */
    private BlockingQueue<Chunk> admitWrite() {
        synchronized (lifecycleLock) {
            if (closed || closing || outputRedirectorForSpool == null) {
                return null;
            }

            admittedWrites++;
            return queue;
        }
    }

    private void completeAdmittedWrite() {
        synchronized (lifecycleLock) {
            admittedWrites--;
            // Wakes shutdown only when it is waiting and the last in-flight write has finished.
            if (closing && admittedWrites == 0) {
                lifecycleLock.notifyAll();
            }
        }
    }

    /**
     * The deadline is fixed once, so the three steps share it: if waiting for writers takes 1500
     * ms, enqueueing the marker and joining share the remaining 500 ms.
     */
    private void shutdownQuietly() {
        long deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(CLOSE_TIMEOUT_MILLIS);

        OutputRedirectorForSpool redirector;
        BlockingQueue<Chunk> closingQueue;
        synchronized (lifecycleLock) {
            redirector = outputRedirectorForSpool;
            if (redirector == null) {
                return;
            }

            closingQueue = queue;
            closing = true;
            // Called with lifecycleLock held; the timed wait releases the monitor so
            // completeAdmittedWrite can decrement and notify.
            waitForAdmittedWrites(deadlineNanos);
        }

        // The marker cannot be queued if the queue stays full until the deadline; interrupting the
        // thread makes its blocked take return and ends reading.
        if (!offerEndOfStream(closingQueue, deadlineNanos)) {
            redirector.interrupt();
        }

        joinRedirector(redirector, deadlineNanos);
        // A thread still running after the join, for example one blocked on a slow writer, is
        // interrupted and not waited for again.
        if (redirector.isAlive()) {
            redirector.interrupt();
        }

        synchronized (lifecycleLock) {
            // After this, admitWrite refuses writes until setOut installs a new redirector, unless
            // a newer redirector has already replaced this one.
            if (outputRedirectorForSpool == redirector) {
                outputRedirectorForSpool = null;
            }
        }
    }

    /**
     * Returns at the deadline or on interrupt even if writes are still pending; the loop also
     * absorbs spurious wakeups.
     */
    private void waitForAdmittedWrites(long deadlineNanos) {
        while (admittedWrites > 0) {
            long remainingNanos = deadlineNanos - System.nanoTime();
            if (remainingNanos <= 0) {
                return;
            }

            try {
                TimeUnit.NANOSECONDS.timedWait(lifecycleLock, remainingNanos);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        }
    }

    /**
     * True only if the marker was queued before the deadline; a deadline already passed returns
     * false without trying.
     */
    private boolean offerEndOfStream(BlockingQueue<Chunk> targetQueue, long deadlineNanos) {
        long remainingNanos = deadlineNanos - System.nanoTime();
        if (remainingNanos <= 0) {
            return false;
        }

        try {
            return targetQueue.offer(END_OF_STREAM, remainingNanos, TimeUnit.NANOSECONDS);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
    }

    private void joinRedirector(OutputRedirectorForSpool redirector, long deadlineNanos) {
        // Skips the join when the deadline has already passed; the caller then checks isAlive
        // itself.
        long remainingNanos = deadlineNanos - System.nanoTime();
        if (remainingNanos <= 0) {
            return;
        }

        try {
            TimeUnit.NANOSECONDS.timedJoin(redirector, remainingNanos);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
