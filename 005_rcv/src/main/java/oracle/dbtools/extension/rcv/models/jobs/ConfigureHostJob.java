package oracle.dbtools.extension.rcv.models.jobs;

import java.io.IOException;
import java.nio.file.Path;
import java.text.ParseException;
import java.time.LocalTime;
import java.time.temporal.ChronoUnit;
import java.util.Date;
import java.util.Optional;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.workflows.Result;
import oracle.dbtools.raptor.scheduler.SchedulerFile;
import oracle.dbtools.raptor.scheduler.job.Job;

import org.quartz.CronExpression;

/**
 * Host-level job with no database: the job name is built with a null database name, and the Job
 * carries no connection.
 */
public class ConfigureHostJob extends FleetAgentJob {
    private static final JobType type = JobType.CONFIGURE_HOST;
    private static final int INTERVAL = 30;

    public ConfigureHostJob() {
        super(
            FleetAgentContext.getJobName(null, type),
            new RCVCommand(RCVCommand.SubCommand.CONFIGURE_HOST)
                .addFlag(RCVOptions.Options.BACKGROUND)
        );
    }

    @Override
    public Optional<Path> getLastExecutedLog() {
        return Optional.empty();
    }

    @Override
    public boolean isLocalOnly() {
        return false;
    }

    @Override
    public TimeUnit getTimeUnit() {
        return TimeUnit.MINUTE;
    }

    @Override
    public int getDefaultInterval() {
        return INTERVAL;
    }

    @Override
    public Job createJob(Integer start, Integer interval) {
        // Validate
        if (interval != null && (interval == 0 || interval > 60)) {
            throw Result.invalidOptionException("The configure host job interval must be between 1 to 60 minutes.");
        }
        if (start != null && (start < 0 || start > 59)) {
            throw Result.invalidOptionException("The configure host job starting minute must be between 0 to 59.");
        }

        if (interval == null)   interval = INTERVAL;

        // Resolve start minute
        if (start == null) {
            LocalTime now = LocalTime.now();
            int minute = now.getMinute();
            int second = now.getSecond();

            // Round to the nearest minute: if we are less than 30 seconds into the current minute, start the job in the next minute; otherwise, start in 2 minutes.
            int targetMinute = (second < 30) ? (minute + 1) : (minute + 2);

            // Adjust start time so that it's a valid starting point
            start = targetMinute % interval;
        }

        // Create a cron string
        String cron = String.format("0 %d/%d * * * ?", start, interval);
        return new Job(
            super.getJobName(),
            cron,
            super.getCommand().toString()
        );
    }

    @Override
    public void removeJob(SchedulerFile schedulerFile) throws IOException {
        Job currentJob = getCurrentJob(schedulerFile);
        if (currentJob == null) return;

        String payload = currentJob.getPayload();
        String backgroundFlag = RCVOptions.Options.BACKGROUND.getName().toLowerCase();
        String stopFlag = RCVOptions.Options.STOP.getName().toLowerCase();

        // Only a payload that still has the background flag can be switched to the stop flag; any
        // other job is removed outright.
        if (payload == null || !payload.toLowerCase().contains(backgroundFlag)) {
            // Fallback to default behaviour
            super.removeJob(schedulerFile);
            return;
        }

        // Create a new job with updated payload
        String updatedPayload = payload.toLowerCase().replace(backgroundFlag, stopFlag);
        String cron = currentJob.getCron();

        // The job is kept rather than removed, so the stop command still has to run once; the cron
        // is rewritten unless it already fires within two minutes.
        boolean cronNeedsUpdate = true;
        if (cron != null) {
            try {
                // If cron is valid and points to next two minutes, we don't need any update
                CronExpression quartzCron = new CronExpression(cron);
                Date now = new Date();
                Date nextScheduledTime = quartzCron.getNextValidTimeAfter(now);
                
                // Two minutes is 120000 ms; a null next time means the cron never fires again, so
                // it is replaced.
                if (nextScheduledTime != null && nextScheduledTime.getTime() - now.getTime() <= ChronoUnit.MINUTES.getDuration().multipliedBy(2).toMillis()) {
                    cronNeedsUpdate = false;
                }
            } catch (ParseException e) {
                // Cron is invalid, fallback to generating a new one
            }
        }

        if (cronNeedsUpdate) {
            // The stop payload must run soon, so an invalid, missing or distant schedule is
            // swapped for one that fires within about two minutes.
            cron = buildNextTwoMinutesCron();
        }

        Job updatedJob = new Job(currentJob.getName(), cron, updatedPayload, currentJob.getConnection());

        // Replace job in scheduler file
        schedulerFile.editJob(currentJob.getName(), updatedJob);
    }
    
    private String buildNextTwoMinutesCron() {
        LocalTime now = LocalTime.now();
        int minute = now.getMinute();
        int second = now.getSecond();

        // Round to the nearest minute: if we are less than 30 seconds into the current minute, start the job in the next minute; otherwise, start in 2 minutes.
        int targetMinute = (second < 30) ? (minute + 1) : (minute + 2);

        // Adjust start time so that it's a valid starting point
        int start = targetMinute % getDefaultInterval();
        
        // Create a cron string
        return String.format("0 %d/%d * * * ?", start, getDefaultInterval());
    }
}
