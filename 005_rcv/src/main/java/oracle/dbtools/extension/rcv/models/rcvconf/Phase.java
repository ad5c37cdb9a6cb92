/*
 * Lists the phases a configuration may declare.
 */
package oracle.dbtools.extension.rcv.models.rcvconf;

public enum Phase {
    STEADY,
    MIGRATION_CLEANUP,
    MAINTENANCE,
    MIGRATE;

    /**
     * Matches a name case-insensitively, so "steady" gives STEADY; any other string, null
     * included, throws IllegalArgumentException.
     */
    static Phase toPhase(String string) {
        Phase[] phases = Phase.values();
        for (Phase phase : phases) {
            if (phase.name().equalsIgnoreCase(string)) {
                return phase;
            }
        }
        throw new IllegalArgumentException("Unexpected phase " + string + " found in rcv.conf.txt!");
    }
}
