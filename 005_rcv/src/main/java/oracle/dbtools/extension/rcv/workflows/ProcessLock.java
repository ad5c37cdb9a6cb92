/*
 * Serializes work across processes with an exclusive lock on a file whose contents are the owner's
 * PID. The constructor makes sure the parent directory exists. execute first removes a stale lock
 * file, then polls tryLock once per second until the timeout. Once it holds the lock it writes its
 * own PID, runs the callable, and releases the lock. It returns empty on timeout or when the
 * callable returns null.
 */
package oracle.dbtools.extension.rcv.workflows;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.channels.FileChannel;
import java.nio.channels.FileLock;
import java.nio.channels.OverlappingFileLockException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Optional;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.exceptions.FleetAgentException;

public class ProcessLock {
    private String lockFileName;
    private Path lockFilePath;

    /**
     * Seconds. With 0, one failed tryLock is followed by the elapsed-time check, which already
     * exceeds zero, so the wait ends immediately.
     */
    int timeOut = 0;

    public ProcessLock(String lockFileName, int timeOut) {
        this.lockFileName = lockFileName;
        lockFilePath = Paths.get(lockFileName);
        this.timeOut = timeOut;
        // create any necessary sub-directories
        Path parentDir = lockFilePath.getParent();
        if (parentDir != null && (!Files.isSymbolicLink(parentDir) || !Files.isDirectory(parentDir))) {
            try {
                boolean parentDirExisted = Files.exists(parentDir);
                Files.createDirectories(parentDir);
                // Told whether the directory existed beforehand, so ownership handling can
                // distinguish newly created directories.
                RCVCommandBase.repairDirectoryOwnerIfCreatedByRoot(parentDir, parentDirExisted);
            } catch (IOException e) {
                RCVCommandBase.getLogger().getLogger().log(Level.FINE, "Failed to create directory.", e);
                throw new RuntimeException(
                        "Failed to create directory " + parentDir + ": " + e.getMessage());
            }
        }
    }

    public <V> Optional<V> execute(Callable<V> function, TimeoutHandler timeoutHandler) {
        FileLock lock = null;
        File lockFile = new File(lockFileName);
        // Stays -1 when there is no file, the PID is unreadable, or reading threw; this value is
        // what the timeout handler receives.
        long lockOwnerPid = -1;
        if (lockFile.exists()) {
            try {
                lockOwnerPid = readPidFromFile(lockFile);
                // A file is stale when it holds no parseable PID or the recorded process no longer
                // exists; it is deleted so the next open starts fresh.
                if ((lockOwnerPid == -1) || !isProcessRunning(lockOwnerPid)) {
                    lockFile.delete();
                }
            } catch (IOException e) {
                // ignore
            }
        }
        try (
            RandomAccessFile raf = new RandomAccessFile(lockFile, "rw");
            FileChannel fileChannel = raf.getChannel()) {
            long startTime = System.nanoTime();
            long timeoutNanos = TimeUnit.SECONDS.toNanos(timeOut);
            while (true) {
                try {
                    // tryLock returns null when another process holds the lock;
                    // OverlappingFileLockException means this JVM already holds an overlapping
                    // lock. Both cases retry.
                    lock = fileChannel.tryLock();
                    if (lock != null) {
                        break;
                    }
                } catch (OverlappingFileLockException e) {
                    // Do nothing, just continue trying to acquire the lock.
                }
                // With timeOut 5, roughly five or six attempts happen about a second apart before
                // the handler is called and empty is returned.
                if (System.nanoTime() - startTime > timeoutNanos) {
                    timeoutHandler.onTimeout(lockOwnerPid);
                    return Optional.empty();
                }

                Thread.sleep(1000); // Sleep for 1 second before retrying.
            }
            long currentPid = ProcessHandle.current().pid();
            // Truncating first stops a longer old PID from leaving trailing digits; writing 789
            // over 123456 would otherwise read back as 789456.
            raf.setLength(0);
            raf.write(String.valueOf(currentPid).getBytes(StandardCharsets.UTF_8));

            // If the callable throws, closing the channel in try-with-resources still frees the
            // lock. A FleetAgentException propagates unchanged; other exceptions are wrapped in
            // RuntimeException.
            Optional<V> result = Optional.ofNullable(function.call());
            try {
                lock.release();
            } catch (IOException e) {
                RCVCommandBase.getLogger().getLogger().log(
                        Level.FINE,
                        "Failed to release lock file.", e);
            }
            return result;
        } catch (FleetAgentException e) {
            throw e;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
        // The file is left in place; a later caller removes it once its recorded owner is gone.
    }

    /**
     * Default timeout behaviour just logs the blocking PID at FINE level and returns empty.
     */
    public <V> Optional<V> execute(Callable<V> function) {
        return execute(function, pid -> RCVCommandBase.getLogger().log(
                Level.FINE,
                String.format("Timed out waiting for process %s to release the lock", pid)));
    }

    /**
     * An empty or non-numeric file yields -1, because parsing "" also throws
     * NumberFormatException; I/O errors propagate to execute, which ignores them.
     */
    private long readPidFromFile(File lockFile) throws IOException {
        try (RandomAccessFile raf = new RandomAccessFile(lockFile, "r")) {
            byte[] bytes = new byte[(int) raf.length()];
            raf.readFully(bytes);
            String pidString = new String(bytes, StandardCharsets.UTF_8).trim();
            return Long.parseLong(pidString);
        } catch (NumberFormatException e) {
            return -1;
        }
    }

    private boolean isProcessRunning(long pid) {
        // Checks only that some process with this PID exists now, not that it is the original lock
        // owner.
        return ProcessHandle.of(pid).isPresent();
    }

    @FunctionalInterface
    public interface TimeoutHandler {
        void onTimeout(long pid);
    }

}
