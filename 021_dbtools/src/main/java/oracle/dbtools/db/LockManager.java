package oracle.dbtools.db;

import java.sql.Connection;
import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.ReentrantLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * One re-entrant lock per connection, so that the shell and background tasks never use a
 * connection at the same time. Every successful {@link #lock(Connection)} must be matched by an
 * {@link #unlock(Connection)} on the same thread, usually in a finally block.
 */
public final class LockManager {
    private static final Logger LOGGER = Logger.getLogger(LockManager.class.getName());

    /** How long a caller waits for a connection another thread is using, in seconds. */
    private static final long WAIT_SECONDS = Long.getLong("sqlcl.lock.wait.seconds", 300L); //$NON-NLS-1$

    /**
     * Weak keys let the lock go with a dropped connection.
     */
    private static final Map<Connection, ReentrantLock> LOCKS = Collections.synchronizedMap(new WeakHashMap<>());

    private LockManager() {
    }

    private static ReentrantLock lockFor(Connection conn) {
        // A synchronized map locks on itself, so create-if-missing runs as one step and two
        // threads never get different locks for one connection.
        synchronized (LOCKS) {
            return LOCKS.computeIfAbsent(conn, c -> new ReentrantLock());
        }
    }

    /**
     * Takes the connection's lock, waiting while another thread holds it.
     *
     * @return {@code true} when the lock is held or the connection is null (nothing to lock);
     *         {@code false} for a wait that timed out or an interrupted wait
     */
    public static boolean lock(Connection conn) {
        if (conn == null) {
            return true;
        }
        try {
            // A timed wait keeps a stuck holder from blocking forever. On false the caller holds
            // nothing and must not use the connection.
            boolean locked = lockFor(conn).tryLock(WAIT_SECONDS, TimeUnit.SECONDS);
            if (!locked) {
                LOGGER.log(Level.WARNING, "Connection busy: lock not taken"); //$NON-NLS-1$
            }
            return locked;
        } catch (InterruptedException e) {
            // Restores the interrupt flag for callers further up.
            Thread.currentThread().interrupt();
            return false;
        }
    }

    /** Releases one hold of the lock; does nothing when this thread does not hold it. */
    public static void unlock(Connection conn) {
        if (conn == null) {
            return;
        }
        // Plain get, so unlocking a connection that was never locked creates no entry.
        ReentrantLock lock = LOCKS.get(conn);
        if (lock != null && lock.isHeldByCurrentThread()) {
            lock.unlock();
        }
    }
}
