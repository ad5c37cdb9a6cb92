/*
 * Defines the log-cleanup job for one database. It runs the REMOVE_LOG subcommand at midnight on a
 * day-of-month schedule, bound to that database's connection.
 */
package oracle.dbtools.extension.rcv.models.jobs;

import java.nio.file.Path;
import java.util.Optional;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.workflows.Result;
import oracle.dbtools.raptor.scheduler.job.Job;

public class RemoveLogsJob extends FleetAgentJob {
    private String dbUniqueName;

    public RemoveLogsJob(String dbUniqueName) {
        // The job name is built here from the database name and a fixed suffix, not through
        // FleetAgentContext.getJobName.
        super(
            dbUniqueName + "_rcv_remove_logs",
            new RCVCommand(RCVCommand.SubCommand.REMOVE_LOG)
        );
        this.dbUniqueName = dbUniqueName;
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
        return TimeUnit.DAY;
    }

    @Override
    public int getDefaultInterval() {
        return 1;
    }

    @Override
    public Job createJob(Integer start, Integer interval) {
        // Rejects an interval of 0 or over 31, and a start day of 0 or less or over 31.
        // Day-of-month values begin at 1, hence the stricter start check.
        if (interval != null && (interval == 0 || interval > 31)) {
            String error = String.format("Invalid interval %d. The log cleanup job interval must be between 1 to 31 days.", interval);
            throw Result.invalidOptionException(error);
        }
        if (start != null && (start <= 0 || start > 31)) {
            String error = String.format("Invalid start day %d. The log cleanup job's start day must be between 1 to 31.", start);
            throw Result.invalidOptionException(error);
        }

        // The defaults give start 1 and interval 1, so the cron is "0 0 0 1/1 * ?", firing daily
        // at midnight. Start 5 with interval 7 would fire on days 5, 12, 19 and 26.
        if (start == null)  start = 1;
        if (interval == null)   interval = getDefaultInterval();

        // Create a cron string
        String cron = String.format("0 0 0 %d/%d * ?", start, interval);
        return new Job(
            getJobName(),
            cron,
            getCommand().toString(),
            FleetAgentContext.getConnectionName(dbUniqueName)
        );
    }
}
