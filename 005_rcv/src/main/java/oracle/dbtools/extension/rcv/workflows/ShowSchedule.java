/*
 * Shows the scheduled fleet agent jobs for a protected database. The Builder targets the connected
 * database or the one named by the db unique name option, and a root user may omit the name;
 * isApplicable also always admits a root user. run() loads the jobs from the scheduler file and
 * derives one expected job per JobType for the database. For each expected job it prints the first
 * scheduler job with the same name: its cron, payload, most recent log if any, and the next time
 * the cron fires. A failure to open or load the scheduler file ends in a scheduler error result.
 */
package oracle.dbtools.extension.rcv.workflows;

import java.nio.file.Path;
import java.sql.Connection;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Optional;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.models.jobs.FleetAgentJob;
import oracle.dbtools.extension.rcv.models.jobs.FleetAgentJobs;
import oracle.dbtools.extension.rcv.models.jobs.JobType;
import oracle.dbtools.extension.rcv.utils.Utils;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.scheduler.SchedulerFile;
import oracle.dbtools.raptor.scheduler.exceptions.InvalidJobException;
import oracle.dbtools.raptor.scheduler.job.Job;

import org.quartz.CronExpression;

public class ShowSchedule extends ProtectedDatabaseWorkflow<Void> {
    public static boolean REQUIRES_CONNECTION = false;

    /**
     * Used only inside build() to carry the command's option value; run() reads the name through
     * the superclass's getDbUniqueName().
     */
    private String dbUniqueName;

    private ShowSchedule(Connection conn, ScriptRunnerContext ctx) {
        super(RCVCommand.SubCommand.SHOW_SCHEDULE, conn, ctx);
    }

    private ShowSchedule(String dbUniqueName, ScriptRunnerContext ctx) {
        super(RCVCommand.SubCommand.SHOW_SCHEDULE, dbUniqueName, ctx);
    }

    public static class Builder extends Workflow.Builder<ShowSchedule.Builder> {
        private ShowSchedule showSchedule;

        public Builder(ParsedCommand command, Connection conn, ScriptRunnerContext context) {
            super(command, conn, context);
            if (conn == null) {
                showSchedule = new ShowSchedule((String) null, context);
            } else {
                showSchedule = new ShowSchedule(conn, context);
            }
        }

        public Builder(Connection conn, ScriptRunnerContext context) {
            super(conn, context);
            if (conn == null) {
                showSchedule = new ShowSchedule((String) null, context);
            } else {
                showSchedule = new ShowSchedule(conn, context);
            }
        }

        @Override
        public ShowSchedule build() {
            ParsedCommand command = getParsedCommand();
            if (command != null) {
                showSchedule.dbUniqueName = (String) command.getOptionValue(RCVOptions.Options.DB_UNIQUE_NAME);
                // A given name swaps in a new name-based workflow built from the same context.
                if (showSchedule.dbUniqueName != null) {
                    showSchedule = new ShowSchedule(showSchedule.dbUniqueName, showSchedule.getContext());
                }
                // Only a non-root user must supply a name, and only when building from a command.
                if (!Utils.isRootUser() && showSchedule.getDbUniqueName() == null) {
                    throw Result.missingOptionException(RcvMessages.format("WF_MISSING_DB_UNIQUE_NAME_OPTION", RCVOptions.Options.DB_UNIQUE_NAME.getName().toLowerCase()));
                }
            }
            return showSchedule;
        }

        @Override
        public ShowSchedule.Builder self() {
            return this;
        }
    }

    @Override
    public boolean isApplicable() {
        // A root user passes regardless of the superclass checks.
        if(Utils.isRootUser()) {
            return true;
        }
        return super.isApplicable();
    }

    @Override
    public Void run() {
        final WorkflowLogger logger = getLogger();
        logger.info("Log file: " + logger.getLogFile());

        SchedulerFile schedulerFile;

        // Any failure to open the scheduler file is logged and turned into a scheduler file error
        // result.
        try {
            schedulerFile = new SchedulerFile();
        } catch(Exception e) {
            logException(e);
            throw Result.schedulerFileError(RcvMessages.format("SCHEDULER_FILE_INIT_ERROR_MSG"));
        }

        final JobType[] jobTypes = JobType.values();

        final List<FleetAgentJob> fleetAgentJobs = new ArrayList<>();

        // One expected job per JobType in enum order, which is also the order in which matches are
        // printed.
        for(JobType type : jobTypes) {
            fleetAgentJobs.add(FleetAgentJobs.get(getDbUniqueName(), type));
        }

        List<Job> jobs;

        // A syntax problem in the job definitions gets its own result; InvalidJobException has to
        // be caught before the general Exception so it reaches that handler.
        try {
            jobs = schedulerFile.loadJobs();
        } catch(InvalidJobException e) {
            logException(e);
            throw Result.schedulerLoadJobsSyntaxError();
        } catch(Exception e) {
            logException(e);
            throw Result.schedulerFileError(RcvMessages.format("SCHEDULER_FILE_LOAD_JOBS_ERROR_MSG"));
        }

        boolean foundJobs = false;

        for(final FleetAgentJob fleetAgentJob : fleetAgentJobs) {
            for(Job job : jobs) {
                // Jobs are matched by name alone, and the break below stops at the first match, so
                // a name repeated in the scheduler file is shown once per job type.
                if (job.getName().equals(fleetAgentJob.getJobName())) {
                    foundJobs = true;
                    logger.log(Level.INFO, "Name:                  " + job.getName());
                    logger.log(Level.INFO, "Cron:                  " + job.getCron());
                    logger.log(Level.INFO, "Payload:               " + job.getPayload());

                    Optional<Path> lastLogOptional = fleetAgentJob.getLastExecutedLog();

                    // The log line is printed only when getLastExecutedLog returns a path.
                    lastLogOptional.ifPresent(path -> logger.log(Level.INFO, "Most recent job log:   " + path));

                    CronExpression quartzCron = null;

                    try {
                        quartzCron = new CronExpression(job.getCron());
                    } catch (ParseException ex) {
                        // an unparsable cron just skips the next execution time
                    }

                    // The next execution time is the first time after now that matches the cron,
                    // as computed by Quartz; an unparsable cron leaves quartzCron null and skips
                    // this line.
                    if (quartzCron != null) {
                        Date now = new Date();
                        Date nextScheduledTime = quartzCron.getNextValidTimeAfter(now);
                        logger.log(Level.INFO, "Next execution time:   " + nextScheduledTime + System.lineSeparator());
                    }
                    break;
                }
            }
        }
        // Set when any expected job matched; otherwise a single not-found message is printed.
        if (!foundJobs) {
            logger.log(Level.INFO, "No schedule found for this database.");
        }
        return null;
    }
}
