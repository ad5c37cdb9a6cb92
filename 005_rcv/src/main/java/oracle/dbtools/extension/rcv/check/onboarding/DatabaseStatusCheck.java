/*
 * Decides whether the database is usable for onboarding from a per-host instance status map and
 * the local host name, both read through DatabaseUtils. The local host's status drives the
 * decision: OPEN passes at once, MOUNTED passes only if every other host is also MOUNTED, and
 * anything else fails. A map with no entry for the local host fails before any status is read.
 */
package oracle.dbtools.extension.rcv.check.onboarding;

import java.sql.Connection;
import java.util.Map;
import java.util.logging.Level;

import oracle.dbtools.extension.rcv.check.Check;
import oracle.dbtools.extension.rcv.check.CheckId;
import oracle.dbtools.extension.rcv.check.CheckResult;
import oracle.dbtools.extension.rcv.check.CheckResult.Status;
import oracle.dbtools.extension.rcv.utils.DatabaseUtils;
import oracle.dbtools.extension.rcv.workflows.WorkflowLogger;

/**
 * Check that the database is at least in mounted mode, and all instances are consistent(be mounted
 * or be open on each node)
 *
 */
public class DatabaseStatusCheck extends Check {

  private Connection conn;

  public DatabaseStatusCheck(Connection conn) {
    super(conn, "Database Status Check", CheckId.DB_STATUS);
    this.conn = conn;
  }

  @Override
  public CheckResult run() {
    WorkflowLogger logger = getLogger();
    Map<String, String> statusMap = DatabaseUtils.getDatabaseStatusOnAllNodes(conn);
    String localHost = DatabaseUtils.getLocalHost(conn);
    // Guards the lookup below, since Map.get would give no status for a host missing from the map.
    if (!statusMap.containsKey(localHost)) {
      return new CheckResult(Status.FAIL, "Failed to get database instance on local node.");
    }
    String status = statusMap.get(localHost);
    // A local OPEN passes immediately, and the other nodes' states are not examined on this path.
    if (status.equalsIgnoreCase("OPEN")) {
      return new CheckResult(Status.PASS, "Local database instance is open.");
    } else if (status.equalsIgnoreCase("MOUNTED")) {
      // Example with local host a: {a=MOUNTED, b=OPEN} fails on b, while {a=MOUNTED, b=MOUNTED}
      // passes.
      for (String host : statusMap.keySet()) {
        if (host.equals(localHost)) {
          continue;
        }
        if (!statusMap.get(host).equalsIgnoreCase("MOUNTED")) {
          logger.log(Level.FINE, "Database status: " + statusMap.toString());
          return new CheckResult(Status.FAIL, "Database state is inconsistent across nodes.",
              "Please make sure database is either open on all nodes or mounted on all nodes.");
        }
      }

      String message = "Database is mounted on all nodes.";
      // A one-entry map holds only the local host, so the message drops the 'on all nodes'
      // wording.
      if (statusMap.keySet().size() == 1) {
        message = "Database is mounted.";
      }
      return new CheckResult(Status.PASS, message);
    } else {
      return new CheckResult(Status.FAIL, "Database is not open.",
          "Please make sure database is open or at least in mounted state.");
    }
  }

}
