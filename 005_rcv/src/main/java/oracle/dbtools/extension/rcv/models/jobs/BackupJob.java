/*
 * Describes the scheduled backup job for one database. The constructor fixes the job name and a
 * FETCH_TASK command flagged SCHEDULED. createJob turns an optional start minute and interval into
 * a Quartz cron that fires at second 0 every interval minutes, bound to the database's connection.
 * getLastExecutedLog looks for the newest log of that command in the database's logs directory.
 */
package oracle.dbtools.extension.rcv.models.jobs;

import java.nio.file.Path;
import java.time.LocalTime;
import java.util.Optional;
import java.util.concurrent.ThreadLocalRandom;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.extension.rcv.utils.Utils;
import oracle.dbtools.extension.rcv.workflows.Result;
import oracle.dbtools.raptor.scheduler.job.Job;

public class BackupJob extends FleetAgentJob {
    private static final JobType type = JobType.BACKUP;
    private static final int INTERVAL = 15;  // 15 minute interval
    private String dbUniqueName;
    private String jobName;
    private RCVCommand rcvCommand;

    public BackupJob(String dbUniqueName) {
        super(
            FleetAgentContext.getJobName(dbUniqueName, type),
            new RCVCommand(RCVCommand.SubCommand.FETCH_TASK)
                .addFlag(RCVOptions.Options.SCHEDULED)
        );
        this.dbUniqueName = dbUniqueName;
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
        // Rejects an interval of 0 or over 60 and a start minute below 0 or over 59 before any
        // default is applied, so only caller-supplied values are checked.
        if (interval != null && (interval == 0 || interval > 60)) {
            throw Result.invalidOptionException("The backup job interval must be between 1 to 60 minutes.");
        }
        if (start != null && (start < 0 || start > 59)) {
            throw Result.invalidOptionException("The backup job starting minute must be between 0 to 59.");
        }

        if (interval == null)   interval = INTERVAL;

        // With no start given, this aims one or two minutes ahead and reduces that minute modulo
        // the interval. At 10:47:12 with interval 15, the target is 48 and the start is 3, giving
        // "0 3/15 * * * ?". That fires at minutes 3, 18, 33 and 48 of every hour, so the next run
        // is at 10:48.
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
            super.getCommand().toString(),
            FleetAgentContext.get(dbUniqueName).getConnectionName()
        );
    }

    private int getRandomStartMinute(int interval) {
        if (interval == 1)  return 0;
        if (60 % interval == 0)     return ThreadLocalRandom.current().nextInt(interval-1);
        return ThreadLocalRandom.current().nextInt(59 % interval);
    }

    @Override
    public Optional<Path> getLastExecutedLog() {
        String logDir = FleetAgentContext.get(dbUniqueName).getLogsDirectory();
        // Builds the file prefix from the subcommand's text by turning each run of whitespace into
        // one underscore and lowercasing, so "A  B" would become "a_b".
        String prefix = RCVCommand.SubCommand.FETCH_TASK.toString().replaceAll("\\s+", "_").toLowerCase();
        return Utils.getMostRecentFile(logDir, prefix, "log");
    }

}
