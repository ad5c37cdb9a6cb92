package oracle.dbtools.extension.rcv.commands;

import java.util.Locale;

import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;

/**
 * Objects the rcv verbs act on; the name is the typed word, e.g. "protection_policy".
 */
public enum RCVObjects implements Id {
    AUTHENTICATION,
    CHECKS,
    CONFIG,
    DATABASE,
    HOST,
    LOG,
    PROTECTION_POLICY,
    REALTIME_REDO,
    RECOVERY_SERVICE_SUBNET,
    RESTORE_RANGE,
    RMAN,
    RMAN_ENV,
    SCHEDULE,
    SYSBACKUP_USER,
    TASK;

    @Override
    public String getName() {
        // Locale.ROOT keeps the typed word the same under any default locale, e.g. no dotless i
        // under a Turkish locale.
        return name().toLowerCase(Locale.ROOT);
    }

    @Override
    public String getHelpId() {
        // The help id is the constant's own upper-case name, e.g. "PROTECTION_POLICY".
        return name();
    }
}
