/*
 * Reads the database's archive log mode through DatabaseUtils and turns it into a PASS or FAIL
 * CheckResult. Only the FAIL result carries a corrective action.
 */
package oracle.dbtools.extension.rcv.check.onboarding;

import java.sql.Connection;

import oracle.dbtools.extension.rcv.check.Check;
import oracle.dbtools.extension.rcv.check.CheckId;
import oracle.dbtools.extension.rcv.check.CheckResult;
import oracle.dbtools.extension.rcv.check.CheckResult.Status;
import oracle.dbtools.extension.rcv.utils.DatabaseUtils;

/**
 * Check if the database is configured to archive redo logs (logs must be archived for the Recovery
 * Service)
 *
 */
public class ArchiveLogModeCheck extends Check {

  /**
   * Connection that run queries; the same object is also handed to the Check constructor.
   */
  private Connection conn;

  public ArchiveLogModeCheck(Connection conn) {
    super(conn, "Archive Log Mode Check", CheckId.ARCHIVE_LOG_MODE);
    this.conn = conn;
  }

  @Override
  public CheckResult run() {
    String mode = DatabaseUtils.getArchiveLogMode(conn);
    // The comparison ignores case, so 'archivelog' also passes; any other mode, such as
    // NOARCHIVELOG, falls through to FAIL.
    if (mode.equalsIgnoreCase("ARCHIVELOG")) {
      return new CheckResult(Status.PASS, "Database is configured to archive redo logs.");
    } else {
      return new CheckResult(Status.FAIL, "Database is not configured to archive redo logs.",
          "Please update the database log_mode to archivelog to enable archival of redo logs.");
    }
  }
}
