/*
 * Maps each CheckId to a factory that builds its Check from a Connection, and defines which ids
 * belong to each Group. A caller typically asks getCheckIds for a group, then looks up each id's
 * builder with getCheckBuilder and calls generateCheck with its connection. Every CheckId
 * currently has exactly one entry here. ENCRYPTION_WALLET is listed in both the health and
 * onboarding groups.
 */
package oracle.dbtools.extension.rcv.check;

import java.sql.Connection;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;

import oracle.dbtools.extension.rcv.check.health.BackupHealthCheck;
import oracle.dbtools.extension.rcv.check.health.FilePermissionsHealthCheck;
import oracle.dbtools.extension.rcv.check.health.RCVConnectivityCheck;
import oracle.dbtools.extension.rcv.check.health.RMANEncryptionSettingCheck;
import oracle.dbtools.extension.rcv.check.health.SchedulerStatusCheck;
import oracle.dbtools.extension.rcv.check.health.SshEquivalencyCheck;
import oracle.dbtools.extension.rcv.check.onboarding.ArchiveLogModeCheck;
import oracle.dbtools.extension.rcv.check.onboarding.BackupTapeIOSlaves;
import oracle.dbtools.extension.rcv.check.onboarding.DatabaseStatusCheck;
import oracle.dbtools.extension.rcv.check.onboarding.DatabaseVersionCheck;
import oracle.dbtools.extension.rcv.check.onboarding.EncryptionWalletCheck;
import oracle.dbtools.extension.rcv.check.rtrt.ASMWalletCheck;
import oracle.dbtools.extension.rcv.check.rtrt.RedoTransportUserCheck;
import oracle.dbtools.extension.rcv.check.rtrt.ServerSepsWalletCheck;
import oracle.dbtools.extension.rcv.check.rtrt.WalletRootCheck;

public enum CheckRegistry {
    ARCHIVE_LOG_MODE(CheckId.ARCHIVE_LOG_MODE, ArchiveLogModeCheck::new),
    ASM_WALLET_CHECK(CheckId.ASM_WALLET_CHECK, ASMWalletCheck::new),
    BACKUP_HEALTH(CheckId.BACKUP_HEALTH, BackupHealthCheck::new),
    BACKUP_TAPE_IO_SLAVES(CheckId.BACKUP_TAPE_IO_SLAVES, BackupTapeIOSlaves::new),
    CATALOG_CONNECTIVITY(CheckId.CATALOG_CONNECTIVITY, RCVConnectivityCheck::new),
    DATABASE_STATUS(CheckId.DB_STATUS, DatabaseStatusCheck::new),
    /**
     * The minimum version string is fixed here rather than passed by callers, so changing the
     * required version means editing this entry.
     */
    DATABASE_VERSION(CheckId.DB_VERSION, conn -> new DatabaseVersionCheck(conn, "19.18")),
    ENCRYPTION_WALLET(CheckId.ENCRYPTION_WALLET, EncryptionWalletCheck::new),
    FILE_PERMISSIONS(CheckId.FILE_PERMISSIONS, FilePermissionsHealthCheck::new),
    REDO_TRANSPORT_USER(CheckId.REDO_TRANSPORT_USER, RedoTransportUserCheck::new),
    RMAN_ENCRYPTION_CHECK(CheckId.RMAN_ENCRYPTION_CHECK, RMANEncryptionSettingCheck::new),
    SCHEDULER_STATUS(CheckId.SCHEDULER_STATUS, SchedulerStatusCheck::new),
    SSH_EQUIVALENCY_CHECK(CheckId.SSH_EQUIVALENCY_CHECK, SshEquivalencyCheck::new),
    SERVER_SEPS_WALLET(CheckId.SERVER_SEPS_WALLET, ServerSepsWalletCheck::new),
    WALLET_ROOT(CheckId.WALLET_ROOT, WalletRootCheck::new);

    private final CheckId checkId;
    private final CheckBuilder checkBuilder;

    CheckRegistry(CheckId checkId, CheckBuilder checkBuilder) {
        this.checkId = checkId;
        this.checkBuilder = checkBuilder;
    }

    /**
     * Linear scan over all entries, returning the first whose id matches; a CheckId added without
     * an entry here yields null, so callers must handle that.
     */
    public static CheckBuilder getCheckBuilder(CheckId checkId){
        for (CheckRegistry registry: CheckRegistry.values()){
            if (registry.checkId.equals(checkId)){
                return registry.checkBuilder;
            }
        }
        return null;
    }

    /**
     * ALL returns a new modifiable list of every CheckId in declaration order, while the other
     * groups return immutable lists. A null group throws NullPointerException at the first equals
     * call, and a Group value without a branch falls through to null.
     */
    public static List<CheckId> getCheckIds(Group group){
        if(group.equals(Group.ALL)){
            return Arrays.stream(CheckId.values()).collect(Collectors.toList());
        } else if (group.equals(Group.HEALTH)){
            return List.of(
                CheckId.BACKUP_HEALTH,
                CheckId.CATALOG_CONNECTIVITY,
                CheckId.ENCRYPTION_WALLET,
                CheckId.FILE_PERMISSIONS,
                CheckId.RMAN_ENCRYPTION_CHECK,
                CheckId.SCHEDULER_STATUS,
                CheckId.SSH_EQUIVALENCY_CHECK
            );
        } else if (group.equals(Group.ONBOARDING_PRECHECKS)) {
            return List.of(
                CheckId.ARCHIVE_LOG_MODE,
                CheckId.BACKUP_TAPE_IO_SLAVES,
                CheckId.DB_STATUS,
                CheckId.DB_VERSION,
                CheckId.ENCRYPTION_WALLET
            );
        } else if (group.equals(Group.REALTIME_REDO_PRECHECKS)) {
            return List.of(
                CheckId.ASM_WALLET_CHECK,
                CheckId.REDO_TRANSPORT_USER,
                CheckId.SERVER_SEPS_WALLET,
                CheckId.WALLET_ROOT
            );
        }
        return null;
    }

    /**
     * Single-method interface, so constructors taking a Connection fit as method references and
     * the version check fits as a lambda.
     */
    public interface CheckBuilder{
        Check generateCheck(Connection conn);
    }
}
