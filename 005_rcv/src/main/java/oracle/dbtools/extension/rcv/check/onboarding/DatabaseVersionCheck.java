/*
 * Compares the connected database's version against a minimum supplied by the caller. It passes
 * when DatabaseUtils.compareDatabaseVersion reports the version equal or greater, and otherwise
 * fails with a localized message built from both versions.
 */
package oracle.dbtools.extension.rcv.check.onboarding;

import java.sql.Connection;

import oracle.dbtools.extension.rcv.check.Check;
import oracle.dbtools.extension.rcv.check.CheckId;
import oracle.dbtools.extension.rcv.check.CheckResult;
import oracle.dbtools.extension.rcv.check.CheckResult.Status;
import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.utils.DatabaseUtils;

/**
 * Check if database is recent enough
 *
 */
public class DatabaseVersionCheck extends Check {

  private Connection conn;
  private String minimumVersion;
  public static final String ID = "db_version";


  public DatabaseVersionCheck(Connection conn, String minimumVersion) {
    super(conn, "Database Version Check", CheckId.DB_VERSION);
    this.conn = conn;
    this.minimumVersion = minimumVersion;
  }

  @Override
  public CheckResult run() {
    String version = DatabaseUtils.getDatabaseVersion(conn);
    // A result of zero or more means the database version is at least minimumVersion, and a
    // negative result means it is older.
    int res = DatabaseUtils.compareDatabaseVersion(version, minimumVersion);
    if (res >= 0) {
      String successMessage = "Database version is at least " + minimumVersion;
      return new CheckResult(Status.PASS, successMessage);
    } else {
      // The failure text comes from the CHECKS_DB_VERSION_MIN resource, with the actual version
      // first and the minimum second.
      String failureMessage = RcvMessages.format("CHECKS_DB_VERSION_MIN", version, minimumVersion);
      return new CheckResult(Status.FAIL, failureMessage);
    }
  }
}
