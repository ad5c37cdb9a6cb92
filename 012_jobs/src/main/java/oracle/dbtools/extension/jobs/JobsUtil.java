package oracle.dbtools.extension.jobs;

import com.google.common.io.Files;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.sql.Connection;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import oracle.dbtools.raptor.backgroundTask.IRaptorTaskStatus;
import oracle.dbtools.raptor.backgroundTask.RaptorTask;
import oracle.dbtools.raptor.backgroundTask.command.CommandTask;
import oracle.dbtools.raptor.backgroundTask.jobs.JobCancelException;
import oracle.dbtools.raptor.backgroundTask.jobs.JobNotFoundException;
import oracle.dbtools.raptor.backgroundTask.jobs.JobsProcessor;
import oracle.dbtools.raptor.backgroundTask.jobs.JobsProcessor.Job;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext.SqlplusVariable;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.util.SqlId;

/**
 * Utility class to manage jobs.
 */
public class JobsUtil {

    /**
     * Holds only static helpers, so it is never instantiated.
     */
    private JobsUtil() {}

    /**
     * Get Jobs summary statistics.
     * @return summary statistics
     */
    public static JobsStatus getStatus() {
        // Counts every job in the processor list by task status; statuses not named below add to
        // total only, so total can exceed the sum of the other counts.
        int total = 0;
        int created = 0;
        int waiting = 0;
        int running = 0;
        int paused = 0;
        int finished = 0;
        int failed = 0;
        for (Job job : JobsProcessor.list()) {
            total++;
            switch ( job.getTask().getStatus() ) {
                case NEW: 
                    created++;
                    break;
                case WAITING: 
                    waiting++;
                    break;
                case RUNNABLE: 
                    running++;
                    break;
                case PAUSED: 
                    paused++;
                    break;
                case FINISHED: 
                    finished++;
                    break;
                case FAILED: 
                    failed++;
                    break;
                default: 
                    break;
            }
        }
        return new JobsStatus(total, created, waiting, running, paused, finished, failed);
    }

    /**
     * list jobs
     * @param ctx the current SQLcl context
     * @param id  if differend from null prits job details for the job with this id,
     *            if no value is passed for the id lists the existing jobs and their status.
     * @param taskName if differend from null and not blank list details of all jobs with this name,
     *                 if taskNameis null or blank then lists all jobs
     */
    public static void list(ScriptRunnerContext ctx, Integer id, String taskName) {
        // The same list object is locked below while iterating, so other threads that lock it
        // cannot change it mid-loop.
        List<Job> jobs = JobsProcessor.list();
        if ( jobs.isEmpty() ) {
            ctx.writeln( JobsMessages.getString( "Jobs.NoJobs" ) );
            return;
        }
        // When an id or a non-empty name is given, the detail view replaces the summary, even if
        // the lookup only printed a not-found message.
        if ( details(ctx, id, taskName) ){
            return;   // detail call was successfully executed
        }
        int cnt = 0;
        synchronized (jobs) {
            for ( Job job : jobs ) {
                cnt++;
                RaptorTask<?> task = job.getTask();
                String logFile = "";
                // Only command tasks have a log file; it is shown in parentheses and its length is
                // taken from the name budget.
                if ( job.getTask() instanceof CommandTask ) logFile = '(' + ((CommandTask)job.getTask()).getLog().toString() + ')';
                // Expects the linesize property to be present and numeric; otherwise parseInt or
                // toString throws.
                int lineSize = Integer.parseInt(ctx.getProperty("linesize").toString());
                int taskIdLength = 4; // width of the job id column
                int taskStatusLength = 14; // width of the task status column including the [] and spaces around it
                int logFileLength = logFile.length();
                // Name width is what is left of the line. With linesize 80, a 20-character log
                // text gives 80 - 4 - 14 - 20 = 42.
                int taskNameMaxLength = lineSize - taskIdLength - taskStatusLength - logFileLength;
                // A long log path could make the budget negative, which would break substring, so
                // it is raised to at least 5.
                if ( taskNameMaxLength < 5 ) taskNameMaxLength = 5; // make this always minimum 5 characters
                // Capping at the name length keeps substring in range: a 3-character name with a
                // budget of 5 uses 3.
                if ( taskNameMaxLength > task.getDescriptor().getName().length() ) taskNameMaxLength = task.getDescriptor().getName().length();
                String taskName2 = task.getDescriptor().getName().substring(0, taskNameMaxLength);
                String line =
                        String.format( "%1$2d: [ %2$-8s ] %3$s %4$s", job.getId(), task.getStatus().value(), taskName2, logFile);
                ctx.writeln(line);
            }
        }
        // Normally unreachable since the empty case returned above, but covers the list emptying
        // before the lock is taken.
        if (cnt == 0) {
            ctx.writeln( JobsMessages.getString( "Jobs.NoJobs" ) );
            return;
        }
    }

    /**
     * get the details of one or more jobs.
     * @param ctx the current SQLcl context
     * @param jobId specific id to get the details of the task
     * @param taskName if differend from null and not blank list details of all jobs with this name
     * @return true if details are even attempted to be listed, false if neither id nor task name is given
     */
    private static boolean details(ScriptRunnerContext ctx, Integer jobId, String taskName) {
        // Only an empty name counts as missing here, while checkGetJobs also treats a blank name
        // as missing; a name of spaces therefore prints nothing yet returns true.
        if ( jobId == null && ( taskName == null || taskName.isEmpty() ) ) {
            return false;    // detail call should not be done
        }
        try {
            List<Job> foundJobs = checkGetJobs(jobId, taskName);
            final int foundJobsSize = foundJobs.size();
            final int lastJobIndex = foundJobsSize - 1;
            for ( int i = 0; i < foundJobsSize; i++ ) {
                printTaskDetails(ctx, foundJobs.get(i));
                // Separators go only between jobs, so none follows the last one.
                if (i < lastJobIndex) {
                    printSeparator(ctx);
                }
            }
        } catch (JobNotFoundException e) {
            ctx.writeln(e.getMessage());
            // the not found message is written to the context but true is still returned,
            // because the details call was attempted.
        }
        return true;    // details call was successfully executed
    }

    /**
     * Print a separator line using the current console reader width.
     * @param ctx the current SQLcl context
     */
    private static void printSeparator(ScriptRunnerContext ctx) {
        final int terminalWidth = ctx.getSQLPlusConsoleReader().getWidth();
        // Half the console width; the width value comes straight from the console reader.
        ctx.writeln("-".repeat(terminalWidth / 2));
    }

    @SuppressWarnings( "unchecked" )
    private static void printTaskDetails(ScriptRunnerContext ctx, Job job) {
        // A null job prints nothing at all rather than failing.
        if ( job == null ) {
            return;
        }
        RaptorTask<?> task = job.getTask();
        printDetail(ctx, "Jobs.Details.Id", job.getId());
        printDetail(ctx, "Jobs.Details.Name", task.getDescriptor().getName());
        printDetail(ctx, "Jobs.Details.Status", task.getDescriptor().getStatus().value());
        printDetail(ctx, "Jobs.Details.Message", task.getDescriptor().getMessage());
        printDetail(ctx, "Jobs.Details.Throwable", task.getDescriptor().getThrowable());
        printDetail(ctx, "Jobs.Details.StartedAt", toDateTimeString(task.getDescriptor().getStartTime()));
        printDetail(ctx, "Jobs.Details.Progress", task.getDescriptor().getProgress());
        printDetail(ctx, "Jobs.Details.ProgressAt", toDateTimeString(task.getDescriptor().getLastProgressTime()));
        printDetail(ctx, "Jobs.Details.ElapsedTime", task.getDescriptor().getElapsedTime());
        printDetail(ctx, "Jobs.Details.Waiting4", getWaitingFor(task));
        if ( task instanceof CommandTask ) {
            CommandTask commandTask = (CommandTask)task;
            printDetail(ctx, "Jobs.Details.Logfile", commandTask.getLog());
            ScriptRunnerContext tctx = commandTask.getCtx();
            if ( tctx != null ) {
                printDetail(ctx, "Jobs.Details.Context", tctx.toString());
            }
            Connection conn = commandTask.getConn();
            if ( conn != null ) {
                printDetail(ctx, "Jobs.Details.Connection", conn.toString());
                String url = commandTask.getConnUrl();
                String user = commandTask.getConnUser();
                // Role and connect identifier are read from the calling context, not from the
                // task's own context.
                String role = ctx.getPrivilege(SqlplusVariable._PRIVILEGE.toString());
                printDetail(ctx, "Jobs.Details.Connection", user + "@" + url + " " + role);
                String conid = ctx.getConnectionID(SqlplusVariable._CONNECT_IDENTIFIER.toString());
                if (conid != null && !conid.equals("")) {
                    printDetail(ctx, "Jobs.Details.ConnectionIdentifier", conid);
                }
            }
            printDetail(ctx, "Jobs.Details.Command", commandTask.getCmd());
            try {
                // The command text is passed as is; any exception from computing the id drops just
                // this line.
                printDetail(ctx, "Jobs.Details.Sqlid", SqlId.stmt2sqlid(commandTask.getCmd()));
            } catch (Exception e) {}  // not every command has a sql id, the line is then skipped
            ParsedCommand parsedCmd = commandTask.getParsedCmd();
            if ( parsedCmd != null ) {
                printDetail(ctx, "Jobs.Details.ParsedCommand", parsedCmd);
            }
        }
        // These flags are printed for every task type, not only for command tasks.
        printDetail(ctx, "Jobs.Details.InDeterminate", task.getDescriptor().isInDeterminate());
        printDetail(ctx, "Jobs.Details.Cancellable", task.isCancellable());
        printDetail(ctx, "Jobs.Details.Pausable", task.getRaptorTaskProgressUpdater().isPausable());
    }

    /**
     * Print a job detail using format like: Id               : 999
     * @param ctx the current SQLcl context
     * @param msgKey the key of the property with the message name to be printed to console
     * @param value the value of the message.
     */
    private static void printDetail(ScriptRunnerContext ctx, String msgKey, Object value) {
        // The label is left-aligned to 18 characters so the colons line up, e.g. "Id
        // : 999".
        ctx.writeln( String.format( "%1$-18s: %2$s", JobsMessages.get(msgKey), value ) );
    }

    /**
     * Convert a long timestamp to a date time string representation
     * @param ts timestamp to convert 
     * @return date/time representation
     */
    private static String toDateTimeString(long ts) {
        // Millisecond epoch time shown in the JVM default zone; a value of 0 prints the epoch in
        // that zone.
        return java.time.LocalDateTime.ofInstant(java.time.Instant.ofEpochMilli(ts), java.time.ZoneId.systemDefault())
                .format(java.time.format.DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS"));
    }

    /**
     * Get the tasks to wait for comma separated.
     * @param task the task to get the waiting for tasks of
     * @return the comma separated list of tasks the given task is waiting for if any, empty string otherwise.
     */
    private static String getWaitingFor(RaptorTask<?> task) {
        String w4taskString = "";
        // Builds "a, b, c"; the separator is added only before the second and later names.
        for ( String w4task : task.getTasksToWait4() ) {
            if ( w4taskString.length() > 0 ) {
                w4taskString += ", ";
            }
            w4taskString += w4task;
        }
        return w4taskString;
    }
    
    /**
     * Check there is at last one job with given job id or job name and returns a list of jobs with the given name.
     * @param jobId check at least one job exists with this id
     * @param taskName check at least one job exists with this name
     * @return list of found jobs (at least one)
     * @throws JobNotFoundException if no job is found with the given id or, for the given name when taskName is not null and not empty
     */
    private static List<Job> checkGetJobs(Integer jobId, String taskName) {
        // The holder allows the stream lambda below to add to the list; only the first match is
        // returned for an id.
        AtomicReference<List<Job>> foundJobs = new AtomicReference<>(new ArrayList<>());
        final List<Job> jobs = JobsProcessor.list();
        if ( jobId != null ) {
            synchronized (jobs) {
                for ( Job job : jobs ) {
                    // Unboxes the id; ids are compared as int values.
                    if ( job.getId() == jobId.intValue() ) {
                        foundJobs.get().add(job);
                        return foundJobs.get();
                    }
                }
            }
            throw new JobNotFoundException(JobsMessages.format("Jobs.NoJobWithId", jobId));
        } else if ( taskName != null && !taskName.isBlank() ) {
            synchronized (jobs) {
                jobs.stream().forEach(job -> {
                    // Exact, case-sensitive match; several jobs may share a name and all are
                    // returned.
                    if ( job.getTask().getDescriptor().getName().equals(taskName) ) { // use basic equals rather than equalsIgnoreCase
                        foundJobs.get().add(job);
                    }
                });
                if ( foundJobs.get().isEmpty() ) {
                    throw new JobNotFoundException(JobsMessages.format("Jobs.NoJobWithName", taskName));
                }
            }
        }
        // we return empty list if jobId is null and taskName is null or blank.
        return foundJobs.get();
    }
    
    /**
     * cancel jobs by id or by name.
     * @param ctx the current SQLcl context
     * @param id  specified the job id to be canceled
     * @param taskName if differend from null and not blank cancels all jobs with this name
     */
    public static void cancel(ScriptRunnerContext ctx, Integer id, String taskName) {
        try {
            List<Job> foundJobs = checkGetJobs(id, taskName);
            // Cancels each found task in turn; a JobCancelException stops the remaining cancels
            // and skips the request message.
            foundJobs.stream().map(Job::getTask).forEach(JobsProcessor::cancelTask);
            ctx.writeln(JobsMessages.getString("Jobs.Cancel.Request"));
        } catch (JobCancelException | JobNotFoundException e) {  // if no jobs with such id or such name exist, or cancelling fails
            ctx.writeln(e.getMessage());
        }
    }

    /**
     * show a job's logs, for a wrong jobId a message is printed.
     * @param ctx    the current SQLcl context
     * @param jobId  specifies what job's logs to display
     * @param taskName if differend from null and not blank show logs for all jobs with this name,
     *                 if taskNameis null or blank then does nothing
     */
    public static void showLogs(ScriptRunnerContext ctx, Integer jobId, String taskName) {
        try {
            List<Job> foundJobs = checkGetJobs(jobId, taskName);
            final int foundJobsSize = foundJobs.size();
            final int lastJobIndex = foundJobsSize - 1;
            // An empty result, when neither id nor name is given, prints nothing.
            for ( int i = 0; i < foundJobsSize; i++ ) {  // use index loop so we can know if we are at the last job of the to print list
                showTaskLogs(ctx, foundJobs.get(i).getTask());
                if (i < lastJobIndex) {
                    printSeparator(ctx);
                }
            }
        } catch (JobNotFoundException e) {  // if no job is found with the specified id
            ctx.writeln(e.getMessage());
        }
    }
    
    private static void showTaskLogs(ScriptRunnerContext ctx, RaptorTask<?> task) {
        // Tasks that are not command tasks have no log and are silently skipped.
        if ( task != null && task instanceof CommandTask ) {
            CommandTask commandTask = (CommandTask)task;
            try {
                // Flushing the task's output first so its buffered lines reach the log before it
                // is copied.
                commandTask.getCtx().getOutputStream().flush();
                Files.copy(commandTask.getLog(), ctx.getOutputStream());
            } catch (IOException e) {
                ctx.writeln(JobsMessages.format("Jobs.Logs.ShowError", e.getMessage()));
            }
        }
    }

    /**
     * Delete jobs matching the specified criteria.
     * @param ctx    the current SQLcl context
     * @param id  specified the job id to be deleted
     * @param taskName if differend from null and not blank then all tasks with that name are deleted,
     *                 if it does not correspond to any task name a message is printed and nothing is deleted
     * @param all    true if all jobs should be deleted even if running
     * @param finished true if all finished jobs should be deleted
     */
    public static void delete(ScriptRunnerContext ctx, Integer id, String taskName, boolean all, boolean finished) {
        // A blank but non-null name passes this check and then matches only tasks with that exact
        // name.
        if ( !all && !finished && id == null && taskName == null ) {
            ctx.writeln(JobsMessages.getString("Jobs.Delete.NoJobs"));
            return;
        }
        try {
            // Only validates that the id or name exists; the list returned is not used, the delete
            // filter below decides.
            checkGetJobs(id, taskName);
        } catch (JobNotFoundException e) {  // if no job is found with the specified id
            ctx.writeln(e.getMessage());
            return;
        }
        // Criteria are OR'ed: all wins, otherwise finished jobs, the id match and the exact name
        // match are each deleted.
        int count = JobsProcessor.delete(job -> {
            return all || 
                   (finished && job.getTask().getStatus() == IRaptorTaskStatus.FINISHED) ||
                   (id != null && job.getId() == id) ||
                   job.getTask().getDescriptor().getName().equals(taskName); // use basic equals rather than equalsIgnoreCase
        });
        ctx.writeln(JobsMessages.format("Jobs.Delete.Deleted", count));
    }

    /**
     * Delete the job logs.
     * @param ctx the current SQLcl context
     */
    public static void deleteLogs(ScriptRunnerContext ctx) {
        try {
            JobsProcessor.deleteLogs();
            // Reports the log directory path on success.
            ctx.writeln(JobsMessages.format("Jobs.Logs.DeleteOk", CommandTask.getLogPath()));
        } catch (UncheckedIOException e) {
            ctx.writeln(JobsMessages.format("Jobs.Logs.DeleteError", e.getMessage()));
        }
    }

}
