/*
 * Kinds of scheduled job that FleetAgentJobs.get can build.
 */
package oracle.dbtools.extension.rcv.models.jobs;

public enum JobType {
    BACKUP,
    CONFIGURE_HOST,
    ROTATE_VPC_CREDS,
    REMOVE_LOGS,
    REMOVE_METADATA_DIR
}
