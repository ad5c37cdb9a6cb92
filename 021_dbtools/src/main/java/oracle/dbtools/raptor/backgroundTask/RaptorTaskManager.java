/*
 * Schedules RaptorTasks on a shared pool of daemon threads and follows each until it ends. addTask
 * wraps the task in a RaptorFutureTask, lists it in tasks, tells the tracker and hands the future
 * to the executor. The future's run first waits until no task in running has a conflicting
 * scheduling rule; its done turns the outcome into FINISHED or FAILED, removes the task from tasks
 * and wakes threads waiting on the task object. The wait methods poll each task's status with
 * short timed waits.
 */
package oracle.dbtools.raptor.backgroundTask;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.FutureTask;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Runs {@link RaptorTask}s on background threads, tracks their status (FINISHED or FAILED when
 * they end) and lets code wait for tasks by name.
 */
public final class RaptorTaskManager {
    private static final Logger LOGGER = Logger.getLogger(RaptorTaskManager.class.getName());
    private static final RaptorTaskManager INSTANCE = new RaptorTaskManager();

    private final List<RaptorTask<?>> tasks = new ArrayList<>();
    private final List<RaptorTask<?>> running = new ArrayList<>();
    private final AtomicInteger threadCount = new AtomicInteger();
    /**
     * The cached pool adds threads as needed with no upper bound, so conflicting tasks are kept
     * apart by the running list, not by pool size; threads are daemons named RaptorTask-1,
     * RaptorTask-2 and so on, so they do not keep the JVM alive.
     */
    private final ExecutorService executor = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "RaptorTask-" + threadCount.incrementAndGet()); //$NON-NLS-1$
        t.setDaemon(true);
        return t;
    });
    private volatile ITaskTracker<?> tracker;

    private RaptorTaskManager() {
    }

    public static RaptorTaskManager getInstance() {
        return INSTANCE;
    }

    /** The tracker told about every task scheduled from now on. */
    public void setIDETaskTracker(ITaskTracker<?> tracker) {
        this.tracker = tracker;
    }

    public ITaskTracker<?> getIDETaskTracker() {
        return tracker;
    }

    /** Schedules the task; it starts at once unless a running task's scheduling rule conflicts. */
    @SuppressWarnings({ "unchecked", "rawtypes" })
    public <V> void addTask(final RaptorTask<V> task) {
        if (task == null) {
            return;
        }
        RaptorFutureTask<V> future = new RaptorFutureTask<>(task);
        task.setFuture(future);
        // The task is listed before execute, so getTasks and the name-based waits already see it
        // while its future is still waiting out a rule conflict.
        synchronized (tasks) {
            tasks.add(task);
        }
        ITaskTracker t = tracker;
        if (t != null) {
            t.add(task, future);
        }
        executor.execute(future);
    }

    /** The tasks not yet ended, in the order they were added. */
    public List<RaptorTask<?>> getTasks() {
        synchronized (tasks) {
            return new ArrayList<>(tasks);
        }
    }

    /** The tasks not yet ended whose name is one of {@code names} (ignoring case). */
    public List<RaptorTask<?>> getTasksForNames(List<String> names) {
        List<RaptorTask<?>> found = new ArrayList<>();
        if (names == null) {
            return found;
        }
        // The break adds each task at most once even when several names match; names are trimmed
        // and compared ignoring case, so " export " finds a task named EXPORT.
        for (RaptorTask<?> task : getTasks()) {
            String name = task.getDescriptor().getName();
            for (String n : names) {
                if (n != null && n.trim().equalsIgnoreCase(name)) {
                    found.add(task);
                    break;
                }
            }
        }
        return found;
    }

    /** Blocks until every named task has ended. */
    public void wait4(List<String> names, Object lock) {
        wait4Tasks(getTasksForNames(names), lock);
    }

    /** Blocks until every task has ended (FINISHED or FAILED). */
    public void wait4Tasks(List<RaptorTask<?>> waitFor, Object lock) {
        // done notifies the task object, not this monitor, so the loop relies on the 200
        // millisecond timeout to notice a status change; an interrupt ends the whole wait at once
        // with the interrupt flag restored.
        Object monitor = lock != null ? lock : new Object();
        if (waitFor == null) {
            return;
        }
        for (RaptorTask<?> task : waitFor) {
            while (!isEnded(task)) {
                synchronized (monitor) {
                    try {
                        monitor.wait(200);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                }
            }
        }
    }

    private static boolean isEnded(RaptorTask<?> task) {
        IRaptorTaskStatus s = task.getStatus();
        return s == IRaptorTaskStatus.FINISHED || s == IRaptorTaskStatus.FAILED;
    }

    /**
     * A task without a rule never conflicts; both directions are checked, so a conflict declared
     * by either rule keeps the two tasks apart.
     */
    private boolean conflicts(RaptorTask<?> task) {
        ISchedulingRule rule = task.getSchedulingRule();
        if (rule == null) {
            return false;
        }
        // run already holds this monitor when it calls here, and the lock is reentrant, so the
        // check and the add that follows it are atomic.
        synchronized (running) {
            for (RaptorTask<?> other : running) {
                ISchedulingRule r = other.getSchedulingRule();
                if (r != null && (rule.isConflicting(r) || r.isConflicting(rule))) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Runs one task and records how it ended. */
    private final class RaptorFutureTask<V> extends FutureTask<V> {
        private final RaptorTask<V> task;

        RaptorFutureTask(RaptorTask<V> task) {
            super(task);
            this.task = task;
        }

        @Override
        public void run() {
            // Waits in 200 millisecond steps until no running task conflicts; running.wait
            // releases the monitor, and a finishing task's notifyAll ends the wait early.
            while (true) {
                synchronized (running) {
                    if (!conflicts(task)) {
                        running.add(task);
                        break;
                    }
                    try {
                        running.wait(200);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        break;
                    }
                }
            }
            // The finally removes the task from running even when the work throws, and notifyAll
            // lets every waiting future check for conflicts again.
            try {
                super.run();
            } finally {
                synchronized (running) {
                    running.remove(task);
                    running.notifyAll();
                }
            }
        }

        @Override
        public boolean cancel(boolean mayInterruptIfRunning) {
            // The task is told of the cancel first; the thread is interrupted only when the caller
            // allows it and the task's mayInterrupt also returns true.
            task.requestCancel();
            return super.cancel(mayInterruptIfRunning && task.mayInterrupt());
        }

        @Override
        protected void done() {
            RaptorTaskDescriptor d = task.getDescriptor();
            try {
                get();
                d.setStatus(IRaptorTaskStatus.FINISHED);
            } catch (CancellationException e) {
                d.setCancelled(true);
                d.setStatus(IRaptorTaskStatus.FINISHED, e);
            } catch (ExecutionException e) {
                // Work reports a cancel by throwing, as checkCanProceed does with an
                // ExecutionException wrapping a CancellationException; that case and a bare
                // CancellationException both mark the task cancelled and FINISHED, any other cause
                // is logged and makes it FAILED.
                Throwable cause = e.getCause() != null ? e.getCause() : e;
                if (cause instanceof CancellationException
                        || cause instanceof ExecutionException && cause.getCause() instanceof CancellationException) {
                    d.setCancelled(true);
                    d.setStatus(IRaptorTaskStatus.FINISHED, cause);
                } else {
                    LOGGER.log(Level.FINE, cause.getMessage(), cause);
                    d.setStatus(IRaptorTaskStatus.FAILED, cause);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                d.setStatus(IRaptorTaskStatus.FAILED, e);
            } finally {
                synchronized (tasks) {
                    tasks.remove(task);
                }
                synchronized (task) {
                    task.notifyAll();
                }
            }
        }
    }
}
