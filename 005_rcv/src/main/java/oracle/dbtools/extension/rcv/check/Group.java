/*
 * Names the check subsets; CheckRegistry.getCheckIds maps each one to its list of CheckIds.
 */
package oracle.dbtools.extension.rcv.check;

public enum Group {
    ALL,
    ONBOARDING_PRECHECKS,
    REALTIME_REDO_PRECHECKS,
    HEALTH
}
