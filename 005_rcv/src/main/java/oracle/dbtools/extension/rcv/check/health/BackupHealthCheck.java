/*
 * Reports how well the database's backups are protected by fetching its protected database record
 * from the recovery service and turning the record's health into a check status. The OCID comes
 * from the database model, and a database without one is treated as not onboarded and skipped. The
 * service endpoint is read from the protected database cache in the fleet agent context. A new
 * RecoveryClientManager is built on every run, using the logger that this check got from its base
 * class.
 */
package oracle.dbtools.extension.rcv.check.health;

import com.oracle.bmc.recovery.model.Health;
import com.oracle.bmc.recovery.model.ProtectedDatabase;

import java.sql.Connection;

import oracle.dbtools.extension.rcv.check.Check;
import oracle.dbtools.extension.rcv.check.CheckId;
import oracle.dbtools.extension.rcv.check.CheckResult;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.models.database.Database;
import oracle.dbtools.extension.rcv.oci.RecoveryClientManager;
import oracle.dbtools.extension.rcv.workflows.WorkflowLogger;
import oracle.dbtools.extension.rcv.workflows.check.rtrt.CheckMessages;

public class BackupHealthCheck extends Check {
    private Connection conn;
    private WorkflowLogger logger;
    public static final String NAME = "Backup Health Check";

    public BackupHealthCheck(Connection conn) {
        super(conn, NAME, CheckId.BACKUP_HEALTH);
        this.conn = conn;
        // The logger is taken from the base class after super() has run, so that run() can hand
        // its underlying logger to the recovery client.
        logger = this.getLogger();
    }

    @Override
    public CheckResult run() {
        Database database = RCVCommandBase.getDatabase(conn);
        String ocid = database.getOcid();
        if (ocid != null) {
            String endpoint = database.getFleetAgentContext().getProtectedDatabaseCache().getEndpoint();
            RecoveryClientManager recoveryClientManager = new RecoveryClientManager(endpoint, logger.getLogger());
            // A null record is reported as FAIL with the OCID in the message, which keeps it apart
            // from the no-OCID case that is skipped.
            ProtectedDatabase protectedDatabase = recoveryClientManager.getProtectedDatabase(ocid);

            if (protectedDatabase != null) {
                Health health = protectedDatabase.getHealth();

                // Null health means the service has no health data yet, so the check is SKIPPED
                // rather than failed.
                if (health == null) {
                    return new CheckResult(CheckResult.Status.SKIPPED, CheckMessages.format("BACKUP_HEALTH_NO_BACKUPS"));
                } else if (health.equals(Health.Protected)) {
                    return new CheckResult(CheckResult.Status.PASS, CheckMessages.format("BACKUPS_PROTECTED"));
                } else if (health.equals(Health.Warning)) {
                    // Both ALERT and FAIL use the service's own health details text as the
                    // message, not a CheckMessages key.
                    return new CheckResult(CheckResult.Status.ALERT, protectedDatabase.getHealthDetails());
                } else {
                    // Any health value other than Protected or Warning lands here as FAIL.
                    return new CheckResult(CheckResult.Status.FAIL, protectedDatabase.getHealthDetails());
                }
            } else {
                String error = CheckMessages.format("FAILED_TO_GET_PROTECTED_DATABASE_INFO", ocid);
                return new CheckResult(CheckResult.Status.FAIL, error);
            }
        } else {
            // This message is passed as a literal and not formatted through CheckMessages.
            return new CheckResult(CheckResult.Status.SKIPPED, "DATABASE_NOT_ONBOARDED");
        }
    }
}
