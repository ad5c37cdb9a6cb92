/*
 * Maps a job type to a new job object for the given database. The configure-host job takes no
 * database name, and an unlisted type yields null.
 */
package oracle.dbtools.extension.rcv.models.jobs;

public class FleetAgentJobs {
    public static FleetAgentJob get(String dbUniqueName, JobType jobType) {
        switch (jobType) {
            case BACKUP: return new BackupJob(dbUniqueName);
            case CONFIGURE_HOST: return new ConfigureHostJob();
            case REMOVE_LOGS: return new RemoveLogsJob(dbUniqueName);
            case ROTATE_VPC_CREDS: return new RotateVpcCredentialsJob(dbUniqueName);
            case REMOVE_METADATA_DIR: return new RemoveMetadataDirectoryJob(dbUniqueName);
            default: return null;
        }
    }
}
