/*
 * Verifies that an onboarded database, meaning one with an OCID, can reach the Recovery Service
 * catalog through FleetEngine.getEngineConnection. That call uses the TNS admin directory together
 * with the wallet location and credential alias from the protected database cache. Only whether
 * the call throws matters, because its return value is discarded. A database without an OCID is
 * SKIPPED.
 */
package oracle.dbtools.extension.rcv.check.health;

import java.sql.Connection;

import oracle.dbtools.extension.rcv.check.Check;
import oracle.dbtools.extension.rcv.check.CheckId;
import oracle.dbtools.extension.rcv.check.CheckResult;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.models.database.Database;
import oracle.dbtools.extension.rcv.models.database.ProtectedDatabaseCache;
import oracle.dbtools.extension.rcv.utils.FleetEngine;
import oracle.dbtools.extension.rcv.workflows.WorkflowLogger;

public class RCVConnectivityCheck extends Check {
    private Connection conn;
    public static final String NAME = "Connectivity to Recovery Service Catalog";
    private WorkflowLogger logger;

    public RCVConnectivityCheck(Connection conn) {
        super(conn, NAME, CheckId.CATALOG_CONNECTIVITY);
        this.conn = conn;
        logger = this.getLogger();
    }

    @Override
    public CheckResult run() {
        Database database = RCVCommandBase.getDatabase(conn);
        // The cache is read before the OCID test, so the fleet agent context must be present even
        // when the check ends up SKIPPED.
        ProtectedDatabaseCache protectedDatabaseCache = database.getFleetAgentContext().getProtectedDatabaseCache();
        if (database.getOcid() != null) {
            try {
                FleetEngine.getEngineConnection(database.getFleetAgentContext().getTnsAdmin(),
                        protectedDatabaseCache.getWalletLocation(), protectedDatabaseCache.getCredentialAlias());
            } catch (Exception e) {
                // The exception's message is embedded in the FAIL text, so the reason for the
                // connection error reaches the user directly.
                String error = String.format("This database cannot connect to the Recovery Service catalog: %s", e.getMessage());
                return new CheckResult(CheckResult.Status.FAIL, error);
            }
            return new CheckResult(CheckResult.Status.PASS, "Recovery Service is reachable.");
        } else {
            return new CheckResult(CheckResult.Status.SKIPPED, "Database is not onboarded to Recovery Service. Skipping check.");
        }
    }
}
