/*
 * Units that FleetAgentJob.getSchedule maps to Quartz cron field positions.
 */
package oracle.dbtools.extension.rcv.models.jobs;

public enum TimeUnit {
    SECOND,
    MINUTE,
    HOUR,
    DAY,
    WEEK,
    MONTH,
    YEAR
}
