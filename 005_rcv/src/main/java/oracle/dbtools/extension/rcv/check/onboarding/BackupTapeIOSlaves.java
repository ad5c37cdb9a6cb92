/*
 * Fetches the backup_tape_io_slaves parameter through DatabaseUtils and passes only when its value
 * reads FALSE, otherwise returning a FAIL result with a remedy.
 */
package oracle.dbtools.extension.rcv.check.onboarding;

import java.sql.Connection;

import oracle.dbtools.extension.rcv.check.Check;
import oracle.dbtools.extension.rcv.check.CheckId;
import oracle.dbtools.extension.rcv.check.CheckResult;
import oracle.dbtools.extension.rcv.check.CheckResult.Status;
import oracle.dbtools.extension.rcv.utils.DatabaseUtils;

/**
 * Check if backup_tape_io_slaves param is FALSE
 *
 */
public class BackupTapeIOSlaves extends Check {

  /**
   * Parameter name handed to DatabaseUtils.getParameter; it is public so other code can refer to
   * the same name.
   */
  public static final String PARAMETER = "backup_tape_io_slaves";
  private Connection conn;

  public BackupTapeIOSlaves(Connection conn) {
    super(conn, "Backup Tape IO Slaves Check", CheckId.BACKUP_TAPE_IO_SLAVES);
    this.conn = conn;
  }

  @Override
  public CheckResult run() {
    String mode = DatabaseUtils.getParameter(conn, PARAMETER);
    // The match ignores case, so 'false' passes, while TRUE or any other value falls through to
    // FAIL.
    if (mode.equalsIgnoreCase("FALSE")) {
      return new CheckResult(Status.PASS, "Backup Tape IO Slaves is set to FALSE.");
    } else {
      return new CheckResult(Status.FAIL, "Backup Tape IO Slaves is not set to FALSE.",
          "Please set backup_tape_io_slaves to FALSE.");
    }
  }
}
