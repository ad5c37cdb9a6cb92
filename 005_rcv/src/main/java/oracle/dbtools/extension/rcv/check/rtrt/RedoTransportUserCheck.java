/*
 * Fails when the redo transport user is set to someone other than the VPC user cached for the
 * protected database. Databases without an OCID are skipped before any comparison. An unset user
 * passes, and so does a user that matches the cached name.
 */
package oracle.dbtools.extension.rcv.check.rtrt;

import java.sql.Connection;

import oracle.dbtools.extension.rcv.check.Check;
import oracle.dbtools.extension.rcv.check.CheckId;
import oracle.dbtools.extension.rcv.check.CheckResult;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.models.database.Database;
import oracle.dbtools.extension.rcv.utils.DatabaseUtils;
import oracle.dbtools.extension.rcv.workflows.check.rtrt.CheckMessages;

/**
 * Checks that redo transport user is still set to vpcuser if the vpcuser has been assigned
 */
public class RedoTransportUserCheck extends  Check {

    public final static String NAME = "Redo Transport User";
    private Connection conn;

    public RedoTransportUserCheck(Connection conn) {
        super(conn, NAME, CheckId.REDO_TRANSPORT_USER);
        this.conn = conn;
    }

    @Override
    public CheckResult run() {

        String currentUser = DatabaseUtils.getRedoTransportUser(conn);
        Database database = RCVCommandBase.getDatabase(conn);
        String ocid = database.getOcid();
        // With no OCID there is no fleet agent context to read the VPC user from.
        if(ocid == null){
            // skip this check for unboarded databases
            return new CheckResult(CheckResult.Status.SKIPPED, "DATABASE_NOT_ONBOARDED");
        }
        // null, the literal string "null" and blank values such as "  " all count as unset and
        // pass; the comparison is exact and case-sensitive.
        if (currentUser != null && !currentUser.equals("null") && !currentUser.trim().isEmpty()
                && !currentUser.equals(database.getFleetAgentContext().getProtectedDatabaseCache().getVpcUserName())
                ) {
            return new CheckResult(CheckResult.Status.FAIL, CheckMessages.get("INVALID_REDO_TRANSPORT_USER"),
                    CheckMessages.get("INVALID_REDO_TRANSPORT_USER_ACTION_PLAN"));
        }

        // A passing result carries no message.
        return new CheckResult(CheckResult.Status.PASS, null);
    }
}
