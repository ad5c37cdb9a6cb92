package oracle.dbtools.extension.rcv.models;

import java.io.IOException;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.time.Duration;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

/**
 * Provides cross-process safe file updates. A per-path monitor serializes access within the JVM while
 * {@link java.nio.channels.FileLock} coordinates across processes.
 */
public final class FileUpdater {

    @FunctionalInterface
    public interface ThrowingRunnable {
        void run() throws IOException;
    }

    @FunctionalInterface
    public interface ThrowingSupplier<T> {
        T get() throws IOException;
    }

    /**
     * One monitor object per normalized absolute path is shared by every updater in the JVM, so
     * two instances for the same file serialize on the same object. Entries are never removed.
     */
    private static final ConcurrentMap<Path, Object> LOCKS = new ConcurrentHashMap<>();
    private static final Duration DEFAULT_TIMEOUT = Duration.ofSeconds(30);

    private final Path path;
    private final Object monitor;
    private final Duration timeout;

    /**
     * Creates a file updater for the supplied path using the default 30-second lock acquisition timeout.
     *
     * @param path target file
     */
    public FileUpdater(Path path) {
        this(path, DEFAULT_TIMEOUT);
    }

    /**
     * Creates a file updater for the supplied path with an explicit lock acquisition timeout.
     *
     * @param path target file
     * @param timeout maximum time to wait for the file lock
     */
    public FileUpdater(Path path, Duration timeout) {
        Objects.requireNonNull(path, "path must not be null");
        Objects.requireNonNull(timeout, "timeout must not be null");
        if (timeout.isNegative()) {
            throw new IllegalArgumentException("timeout must be zero or positive");
        }
        // Normalizing first means "a/../f" and "f" map to the same monitor.
        this.path = path.toAbsolutePath().normalize();
        // A zero timeout is replaced by the 30-second default, so it never means "fail at once".
        this.timeout = adjustTimeout(timeout);
        this.monitor = LOCKS.computeIfAbsent(this.path, ignored -> new Object());
    }

    /**
     * Executes {@code action} while holding both the in-JVM monitor and an OS-level lock on the target file.
     *
     * @param action work to execute under the lock
     * @throws IOException if acquiring the lock fails or {@code action} throws an {@link IOException}
     */
    public void runLocked(ThrowingRunnable action) throws IOException {
        runLocked(() -> {
            action.run();
            return null;
        });
    }

    /**
     * Executes {@code action} while holding both the in-JVM monitor and an OS-level lock on the target file,
     * returning the result of the supplier.
     *
     * @param action supplier to execute under the lock
     * @param <T> return type
     * @return the value returned by {@code action}
     * @throws IOException if acquiring the lock fails or {@code action} throws an {@link IOException}
     */
    public <T> T runLocked(ThrowingSupplier<T> action) throws IOException {
        Objects.requireNonNull(action, "action must not be null");
        // The monitor is taken before the file lock because FileLock is held per JVM; without it,
        // two threads here would collide on the same file.
        synchronized (monitor) {
            ensureParentDirectoryExists();
            // The file is created if missing, so the action always runs against an existing,
            // possibly empty, file. The lock and channel close before the monitor is released.
            try (FileChannel channel = FileChannel.open(path, StandardOpenOption.CREATE,
                StandardOpenOption.READ, StandardOpenOption.WRITE);
                FileLock lock = acquireFileLock(channel)) {
                return action.get();
            } catch (InterruptedException e) {
                // Restoring the interrupt flag lets callers still see the interruption after it is
                // wrapped in IOException.
                Thread.currentThread().interrupt();
                throw new IOException("Interrupted while waiting for lock on " + path, e);
            }
        }
    }

    /** Ensures the directory containing the file exists so the channel can create the file if needed. */
    private void ensureParentDirectoryExists() throws IOException {
        Path parent = path.getParent();
        if (parent != null && Files.notExists(parent)) {
            Files.createDirectories(parent);
        }
    }

    private FileLock acquireFileLock(FileChannel channel) throws IOException, InterruptedException {
        long deadline = System.nanoTime() + timeout.toNanos();
        while (true) {
            try {
                // A null result means another process holds the lock, and an overlap exception
                // means this JVM does; both are retried every 100 ms until the deadline.
                FileLock lock = channel.tryLock();
                if (lock != null) {
                    return lock;
                }
            } catch (OverlappingFileLockException ignored) {
                // Retry until timeout
            }
            // The deadline is checked after each attempt, so at least one attempt is always made.
            if (System.nanoTime() >= deadline) {
                throw new IOException("Timed out acquiring lock for " + path);
            }
            Thread.sleep(100);
        }
    }

    /** Adjusts the timeout so that a zero duration uses the default. */
    private Duration adjustTimeout(Duration value) {
        if (value.isZero()) {
            return DEFAULT_TIMEOUT;
        }
        return value;
    }
}
