/*
 * Defines the scheduled metadata-directory removal for one database. The command is
 * REMOVE_DATABASE flagged SCHEDULED and FORCE, and createJob always yields a daily midnight cron
 * bound to the database's connection.
 */
package oracle.dbtools.extension.rcv.models.jobs;

import java.nio.file.Path;
import java.util.Optional;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVOptions;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.raptor.scheduler.job.Job;

public class RemoveMetadataDirectoryJob extends FleetAgentJob {
    private static final JobType type = JobType.REMOVE_METADATA_DIR;
    private static final int INTERVAL = 1;   //  Every 1 day
    private String dbUniqueName;

    /**
     * The job name comes from FleetAgentContext for this database and the REMOVE_METADATA_DIR
     * type.
     */
    public RemoveMetadataDirectoryJob(String dbUniqueName) {
        super(
            FleetAgentContext.getJobName(dbUniqueName, type),
            new RCVCommand(RCVCommand.SubCommand.REMOVE_DATABASE)
                .addFlag(RCVOptions.Options.SCHEDULED)
                .addFlag(RCVOptions.Options.FORCE)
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
        return INTERVAL;
    }

    @Override
    public Job createJob(Integer start, Integer interval) {
        // Both arguments are overwritten, so every call builds "0 0 0 1/1 * ?" regardless of
        // caller input; start reuses INTERVAL as day 1.
        interval = INTERVAL;
        start = INTERVAL;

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
