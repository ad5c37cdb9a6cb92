package oracle.dbtools.raptor.backgroundTask.jobs;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.FutureTask;
import java.util.function.Predicate;
import java.util.stream.Stream;

import oracle.dbtools.raptor.backgroundTask.IRaptorTaskStatus;
import oracle.dbtools.raptor.backgroundTask.ITaskTracker;
import oracle.dbtools.raptor.backgroundTask.Messages;
import oracle.dbtools.raptor.backgroundTask.RaptorTask;
import oracle.dbtools.raptor.backgroundTask.RaptorTaskManager;
import oracle.dbtools.raptor.backgroundTask.TaskException;
import oracle.dbtools.raptor.backgroundTask.command.CommandTask;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Handles management of jobs scheduled to operate on the RaptorTaskManager for back end processing
 */
public class JobsProcessor
{
    // This list is the core data cache for the command and api for jobs.
    private final static List<Job> jobs = new ArrayList<>();

    /**
     * Registered with RaptorTaskManager by init(); no Job is recorded until that has happened.
     */
    private static final JobsTaskTracker<?> jobsTaskTracker = new JobsTaskTracker<>();
    
    /**
     * The same lock object is passed to every wait4 call.
     */
    private static final Object _waitLock = new Object();
    
    private JobsProcessor()
    {
    }

    /**
     * Sets the {@link JobsTaskTracker} as the task tracker of the RaptorTaskManager
     *
     * @param ctx
     */
    public static void init(final ScriptRunnerContext ctx)
    {
        RaptorTaskManager.getInstance().setIDETaskTracker(jobsTaskTracker);
    }
    
    /**
     * List the current jobs
     * 
     * @return The List of Jobs.
     */
    public static List<Job> list()
    {
        // This is a read-only view of the live list, not a copy. Iterating it without holding the
        // jobs monitor can race with the tracker adding jobs.
        return Collections.unmodifiableList(jobs);
    }

    /**
     * Cancels the job with {@link Job#id}=id
     * 
     * @throws JobCancelException                    When the associated task can't be canceled.
     */
    public static void cancel(final int id) throws JobCancelException {
        // An unknown id matches nothing and returns quietly. Ids come from a counter and are never
        // reused, even after delete().
        list().stream()
            .filter(job -> job.getId() == id)
            .map(Job::getTask)
            .forEach(JobsProcessor::cancelTask);
    }
    
    /**
     * Cancels jobs with {@link RaptorTask#name}=taskname.
     * 
     * @throws JobCancelException    When the associated task can't be canceled.
     */
    public static void cancel(final String taskName) throws JobCancelException {
        // Every task whose name matches, ignoring case, is cancelled; the first one that can't be
        // cancelled throws and stops the rest.
        list().stream()
            .map(Job::getTask)
            .filter(task -> task.getDescriptor().getName().equalsIgnoreCase(taskName))
            .forEach(JobsProcessor::cancelTask);
    }
    
    /**
     * A null task is ignored. Finished, failed and paused tasks are rejected before the
     * cancellable flag is even checked.
     */
    public static void cancelTask(final RaptorTask<?> task) {
        if (task != null) {
            IRaptorTaskStatus status = task.getStatus();
            if (status == IRaptorTaskStatus.FINISHED) {
                throw new JobCancelException(Messages.getString("CANT_CANCEL_TASK_ALREADY_FINISHED"));          
            }
            if (status == IRaptorTaskStatus.FAILED) {
                throw new JobCancelException(Messages.getString("CANT_CANCEL_TASK_ALREADY_FAILED"));          
            }
            if (status == IRaptorTaskStatus.PAUSED) {
                throw new JobCancelException(Messages.getString("CANT_CANCEL_TASK_PAUSED"));          
            }
            if (!task.isCancellable()) {
                throw new JobCancelException(Messages.getString("TASK_NOT_CANCELLABLE"));
            }
            task.requestCancel();
        }
    }
    
    /**
     * This method deletes jobs from the job list that match the predicate
     * 
     * @param predicate The predicate dictating whether a job should be deleted
     * @return The number of deleted jobs
     */
    public static int delete(Predicate<Job> predicate) {
        int cnt = 0;
        synchronized (jobs) {
            Iterator<Job> iter = jobs.iterator();
            while (iter.hasNext()) {
                Job job = iter.next();
                if (predicate.test(job)) {
                    iter.remove();
                    cnt++;
                }
            }
        }
        return cnt;
    }

    public static void deleteLogs() {
        // Throws UncheckedIOException if the folder is missing or any file can't be deleted; files
        // already removed stay removed.
        try (Stream<Path> stream = Files.walk(Paths.get(CommandTask.getLogPath()))) {
            stream.filter(Files::isRegularFile)
                  .forEach(file -> {
                      try {
                          Files.delete(file);
                      }
                      catch (IOException e) {
                          throw new UncheckedIOException(e);
                      }
                  });
        }
        catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
    
    /**
     * Use the given context to perform related interactions in the scheduled or background task
     *
     * @param ctx
     * @param conn the connection to use in the task
     * @param cmd the command that created the task
     * @param cmdToRun The joining of command tokens that are to be run as a script - with no info like
     *                 directives, binding etc.
     * @param taskname The string to use as identifying information on the RaptorTask
     *
     * @return The job created
     * @throws IllegalArgumentException when the cmdToRun argument is empty
     */
    public static Job run(ScriptRunnerContext ctx, Connection conn, ISQLCommand cmd, String cmdToRun, String taskname, List<String> wait4)
    {
        // Blank input is rejected before any task or log file is created.
        if (cmdToRun == null || cmdToRun.isBlank()) {
            throw new IllegalArgumentException(Messages.getString("NO_TASKS_AVAILABLE"));
        }
        
        String tname = taskname;
        if (tname == null || tname.isBlank()) {
            int allowedTaskNameLength = 32;
            // The derived name keeps letters, digits, dot, dash and underscore, cut to 32
            // characters; "select * from dual;" becomes "selectfromdual". The name also becomes
            // the log file name and is what wait4 lists match against.
            tname = cmdToRun.replaceAll("[^a-zA-Z0-9\\.\\-_]", "");
            if (tname.length() > allowedTaskNameLength) {
                tname = tname.substring(0, allowedTaskNameLength);
            }
        }
        
        CommandTask task = new CommandTask(tname, false) {
            @Override
            protected Void doWork() throws TaskException {
                if (wait4 != null && !wait4.isEmpty()) {
                    // wait4 is resolved here to JobsProcessor.wait4 with a single argument.
                    wait4(wait4);
                    // Dependencies are matched by exact, case-sensitive task name, and a failed
                    // dependency fails this task before its command runs.
                    JobsProcessor.checkFailedTasks(this, wait4);
                    try {
                        checkCanProceed();
                    }
                    catch (ExecutionException e) {
                        // the task can't proceed, so stop without running the command
                        return null;
                    }
                }
                // try-with-resources closes the cloned connection when the script ends. A null
                // connection from getConn() is passed on to ScriptExecutor as it is.
                try (Connection clonedConnection = this.getConn()) {
                    ScriptExecutor scriptExecutor = new ScriptExecutor(clonedConnection);
                    scriptExecutor.setScriptRunnerContext(this.getCtx());
                    this.getCtx().setTaskProgressUpdater(getRaptorTaskProgressUpdater());
                    scriptExecutor.setStmt(cmdToRun);
                    scriptExecutor.run();
                    // Script errors surface through context properties, not exceptions, so they
                    // are checked here to mark the task failed.
                    if (Boolean.TRUE.equals(this.getCtx().getProperty("sqldev.error"))) {
                        String errorMsg = (String)this.getCtx().getProperty("sqldev.last.err.message");
                        this.getDescriptor().setMessage(errorMsg);
                        throw new TaskException(errorMsg);
                    }
                    this.getDescriptor().setMessage(Messages.getString("JOBS_RUN_SUCCESSFUL"));
                    this.getDescriptor().makeProgress(1);
                }
                catch (SQLException e) {
                    ctx.writeln(e.getMessage());
                }
                // job doesn't return anything
                return null;
            }
        };

        // BACKGROUND is true only while the task is being configured and submitted, then reset to
        // false.
        ctx.putProperty("BACKGROUND", true);
        
        task.setCancellable(true);
        task.setPausable(true);
        task.setCtx(ctx);
        task.setConn(conn);
        task.setCmd(cmdToRun);
        
        RaptorTaskManager.getInstance().addTask(task);

        ctx.putProperty("BACKGROUND", false);
        
        // This blocks until JobsTaskTracker records the task, so init() must have run or this call
        // never returns.
        return getJob(task);
    }

    /**
     * A dependency that has no matching job is skipped, not treated as a failure.
     */
    private static void checkFailedTasks(CommandTask commandTask, List<String> tasks) throws TaskException {
        for (String task : tasks) {
            synchronized (jobs) {
                for (Job job : jobs) {
                    if (task.equals(job.getTask().getDescriptor().getName())) {
                        if (job.getTask().getStatus() == IRaptorTaskStatus.FAILED) {
                            String message = Messages.format("JOBS_RUN_FAIL_DEPENDENT",  job.getTask().getDescriptor().getName());
                            commandTask.getDescriptor().setMessage(message);
                            commandTask.getCtx().writeln(message);
                            throw new TaskException(message);
                        }
                    }
                }
            }
        }
    }

    /**
     * Note there is an inherent wait until the task has been added to the jobs list.
     *
     * @return The job that we created for the call to {@link JobsProcessor#run(ScriptRunnerContext, Connection, ISQLCommand, String, String, List)}.
     *         This is determined by waiting for the specified task to be added to the jobs list by the task tracker.
     *
     * @param task The task we want the corresponding job for.
     *
     * @throws JobNotFoundException
     */
    private static Job getJob(CommandTask task)
    {
        while (true) {
            synchronized (jobs) {
                for (Job job : jobs) {
                    if (task == job.getTask()) {
                        return job;
                    }
                }
            }

            // CommandTask isn't captured yet, so wait a tick before trying again
            try {
                // Polls every 100 ms; the only way out besides finding the job is an interrupt,
                // which throws JobNotFoundException.
                Thread.sleep(100);
            }
            catch (InterruptedException e) {
                throw new JobNotFoundException(Messages.format("ERROR_SCHEDULING_JOB", e.getMessage()));
            }
        }
    }

    public static void wait4(List<String> taskList, Integer delay) {
        // Delay is in milliseconds; null or zero means no delay.
        if (delay != null && delay > 0 ) {
            try {
                Thread.sleep(delay);
            }
            catch (InterruptedException e1) { /* interruption just ends the delay early */ }
        }
        if (taskList != null && !taskList.isEmpty()) {
            RaptorTaskManager.getInstance().wait4(taskList, _waitLock);
        }
    }
    
    /**
     * A nested class within JobsProcessor for task tracking of jobs scheduled into the RaptorTaskManager.
     * <br/>This tasktracker registers the specified task/future combination in Job for reference.
     *
     * @param <V>
     */
    private static class JobsTaskTracker<V> implements ITaskTracker<V>
    {
        @Override
        public void add(final RaptorTask<V> task, final FutureTask<V> rfTask)
        {
            if (!isRaptorTaskCleanup(task)) {
                // the RaptorTaskManager uses future tasks to perform cleanup operations and so we filter them out here
                synchronized (jobs) {
                    jobs.add(new Job(task, rfTask));
                }
            }
        }

        private boolean isRaptorTaskCleanup(RaptorTask<?> task)
        {
            // Matches one specific anonymous inner class by its binary name, so renaming or
            // reordering classes inside RaptorTaskManager would stop this filter from working.
            return task.getClass().getName()
                    .equals("oracle.dbtools.raptor.backgroundTask.RaptorTaskManager$RaptorFutureTask$1$1");
        }
    }

    /**
     * A basic data class that captures the underlying task
     *
     * @see JobsTaskTracker
     * @see RaptorTask
     */
    public static class Job
    {
        private final RaptorTask<?> task;
        private final FutureTask<?> rfTask;

        private final int id;
        /**
         * Not synchronized itself; it is safe only while Jobs are built under the jobs lock, as in
         * JobsTaskTracker.add().
         */
        private static int nextId = 0;

        public Job(final RaptorTask<?> task, final FutureTask<?> rfTask)
        {
            this.task = task;
            this.rfTask = rfTask;

            this.id = nextId++;
        }
        
        // Note the public api uses this id for identifying tasks
        public int getId()
        {
            return id;
        }
        
        public RaptorTask<?> getTask()
        {
            return task;
        }
        
        public FutureTask<?> getRfTask()
        {
            return rfTask;
        }

    }
}
