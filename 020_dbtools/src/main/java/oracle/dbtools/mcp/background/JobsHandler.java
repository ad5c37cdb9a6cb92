package oracle.dbtools.mcp.background;

import java.time.Duration;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import oracle.dbtools.mcp.McpMessages;
import oracle.dbtools.raptor.backgroundTask.IRaptorTaskStatus;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.runner.SqlClCommandsRunner;

/**
 * Runs tool scripts in the background and keeps their status and output by job id. The jobs are
 * shared by every handler in the process, so a later request can read what an earlier one
 * started.
 */
public class JobsHandler {

    /** Milliseconds a tool waits for a background job before answering with its id. */
    public static final String LONG_POLLING_PROPERTY = "dbtools.mcp.longPollingMillis";
    /**
     * Used when the property is unset or not a whole number.
     */
    private static final long DEFAULT_LONG_POLLING_MILLIS = 5000;

    /**
     * Ids start at 1 and are not reused within the process; jobs are never removed from the map,
     * so old ids stay answerable.
     */
    private static final AtomicInteger NEXT_ID = new AtomicInteger(1);
    private static final Map<Integer, Job> JOBS = new ConcurrentHashMap<>();
    /**
     * Daemon threads, so a job still running does not keep the process alive; the cached pool
     * starts a new thread when none is idle.
     */
    private static final ExecutorService EXECUTOR = Executors.newCachedThreadPool(r -> {
        Thread t = new Thread(r, "mcp-job");
        t.setDaemon(true);
        return t;
    });

    /** How long a tool waits for its background job before handing back the job id. */
    public static Duration defaultLongPollingDuration() {
        return Duration.ofMillis(Long.getLong(LONG_POLLING_PROPERTY, DEFAULT_LONG_POLLING_MILLIS));
    }

    /** Starts the task and returns its job id. */
    public int submit(Task task) {
        int id = NEXT_ID.getAndIncrement();
        Job job = new Job();
        // Put in the map before the task is submitted, so the id can be asked about as soon as it
        // is returned; the status is NEW until a pool thread picks the job up.
        JOBS.put(id, job);
        EXECUTOR.submit(() -> {
            job.status = IRaptorTaskStatus.RUNNABLE;
            try {
                // The script runs on the context's connection at the time the job starts, not at
                // the time it was submitted.
                job.result = SqlClCommandsRunner.builder().context(task.ctx())
                        .connection(task.ctx().getCurrentConnection()).build().run(task.script());
                job.status = IRaptorTaskStatus.FINISHED;
            } catch (RuntimeException | Error e) {
                // Errors are caught too, so a failing job ends FAILED instead of staying RUNNABLE;
                // the result is written before the status, both volatile, so a reader that sees an
                // ended status also sees the result.
                job.result = McpMessages.format(McpMessages.MCP_ERROR, e.getLocalizedMessage());
                job.status = IRaptorTaskStatus.FAILED;
            }
        });
        return id;
    }

    /** The job's status; an unknown id is an error. */
    public IRaptorTaskStatus getJobStatus(int jobId) {
        return job(jobId).status;
    }

    /** What the job's script printed (or its error), once it has ended; null before. */
    public String getJobResult(int jobId) {
        return job(jobId).result;
    }

    private Job job(int jobId) {
        Job job = JOBS.get(jobId);
        if (job == null) {
            throw new IllegalArgumentException(McpMessages.format(McpMessages.NO_JOBS_FOUND_WITH_ID, String.valueOf(jobId)));
        }
        return job;
    }

    private static final class Job {
        volatile IRaptorTaskStatus status = IRaptorTaskStatus.NEW;
        volatile String result;
    }

    /** A script to run on the context's current connection. */
    public record Task(ScriptRunnerContext ctx, String script) {
    }
}
