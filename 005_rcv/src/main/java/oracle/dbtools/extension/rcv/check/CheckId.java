/*
 * Identifiers for every check; CheckRegistry maps each to a builder, groups select subsets, and
 * the lowercased name forms each check's log file name.
 */
package oracle.dbtools.extension.rcv.check;

public enum CheckId {
    ARCHIVE_LOG_MODE,
    ASM_WALLET_CHECK,
    BACKUP_HEALTH,
    BACKUP_TAPE_IO_SLAVES,
    CATALOG_CONNECTIVITY,
    DB_STATUS,
    DB_VERSION,
    ENCRYPTION_WALLET,
    FILE_PERMISSIONS,
    REDO_TRANSPORT_USER,
    RMAN_ENCRYPTION_CHECK,
    SCHEDULER_STATUS,
    SERVER_SEPS_WALLET,
    SSH_EQUIVALENCY_CHECK,
    WALLET_ROOT;
}
