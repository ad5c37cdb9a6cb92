/*
 * Defines the password-rotation job for one database. It runs CONFIGURE_DATABASE with the PASSWORD
 * and SCHEDULED flags at midnight every few days, bound to the database's connection. It is the
 * only job type shown that reports itself as local-only.
 */
package oracle.dbtools.extension.rcv.models.jobs;

import java.nio.file.Path;
import java.time.LocalDate;
import java.time.YearMonth;
import java.util.Optional;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.workflows.Result;
import oracle.dbtools.raptor.scheduler.job.Job;

public class RotateVpcCredentialsJob extends FleetAgentJob {
    private static final JobType type = JobType.ROTATE_VPC_CREDS;
    private static final int INTERVAL = 3;
    private String dbUniqueName;

    public RotateVpcCredentialsJob(String dbUniqueName) {
        super(
            FleetAgentContext.getJobName(dbUniqueName, type),
            new RCVCommand(RCVCommand.SubCommand.CONFIGURE_DATABASE)
                .addFlag(RCVOptions.Options.PASSWORD)
                .addFlag(RCVOptions.Options.SCHEDULED)
        );
        this.dbUniqueName = dbUniqueName;
    }

    @Override
    public Optional<Path> getLastExecutedLog() {
        return Optional.empty();
     }

    @Override
    public boolean isLocalOnly() {
        return true;
    }

    @Override
    public TimeUnit getTimeUnit() {
        return TimeUnit.DAY;
    }

    @Override
    public int getDefaultInterval() {
        return INTERVAL;
    }

    @Override
    public Job createJob(Integer start, Integer interval) {
        // Same bounds as the log-cleanup job: the interval may not be 0 or over 31, and the start
        // day must be 1 to 31.
        if (interval != null && (interval == 0 || interval > 31)) {
            String error = String.format("Invalid interval %d. The password rotation job interval must be between 1 to 31 days.", interval);
            throw Result.invalidOptionException(error);
        }
        if (start != null && (start <= 0 || start > 31)) {
            String error = String.format("Invalid start day %d. The password rotation job's start day must be between 1 to 31.", start);
            throw Result.invalidOptionException(error);
        }

        if (interval == null)   interval = INTERVAL;

        // Without a start, this offsets today by one interval, wraps by the month's length, then
        // reduces modulo the interval, so for a positive interval the start lands in 1..interval.
        // On the 20th of a 30-day month with interval 3, (20+3)%30=23 and 23%3=2. That gives "0 0
        // 0 2/3 * ?", which fires on days 2, 5 and so on through 29.
        if (start == null) {
            // Resolve start day

            // Today
            LocalDate today = LocalDate.now();
            int day = today.getDayOfMonth();
            int month = today.getMonthValue();
            int year = today.getYear();

            // Get the number of days in the current month
            int days = YearMonth.of(year, month).lengthOfMonth();

            // Derive a start day within the interval from today's date; 0 maps to the interval itself
            start = (day + interval) % days % interval;
            // A zero remainder becomes the interval itself because day-of-month starts at 1. On
            // the 27th of a 30-day month with interval 3, 30%30%3 is 0, so the start is 3.
            if (start == 0) start = interval;
        }

        // Create a cron string
        String cron = String.format("0 0 0 %d/%d * ?", start, interval);
        return new Job(
            getJobName(),
            cron,
            getCommand().toString(),
            FleetAgentContext.get(dbUniqueName).getConnectionName()
        );
    }

    public String getDbUniqueName() {
        return dbUniqueName;
    }
}
