/*
 * Base for workflows acting on one protected database. The target comes from a live connection,
 * which resolves the Database and unique name up front, or from a unique name alone, in which case
 * getDatabase resolves the Database lazily. The OCID comes from the Database when it is loaded,
 * otherwise from the on-disk cache. A non-null OCID counts as onboarded, and isApplicable requires
 * that.
 */
package oracle.dbtools.extension.rcv.workflows;

import java.sql.Connection;
import java.util.Optional;

import oracle.dbtools.extension.rcv.commands.RCVCommand;
import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.models.database.Database;
import oracle.dbtools.extension.rcv.models.database.FleetAgentContext;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public abstract class ProtectedDatabaseWorkflow<T> extends Workflow<T> {
    public static boolean REQUIRES_CONNECTION = true;

    private String dbUniqueName;
    private Database database;
    private Connection conn;

    protected ProtectedDatabaseWorkflow(RCVCommand.SubCommand rcvCommand, Connection conn, ScriptRunnerContext ctx) {
        super(rcvCommand, conn, ctx);
        this.conn = conn;
        this.database = RCVCommandBase.getDatabase(conn);
        this.dbUniqueName = database.getDbUniqueName();
    }

    protected ProtectedDatabaseWorkflow(RCVCommand.SubCommand rcvCommand, String dbUniqueName, ScriptRunnerContext ctx) {
        super(rcvCommand, null, ctx);
        this.dbUniqueName = dbUniqueName;
    }

    public String getDbUniqueName() {
        return this.dbUniqueName;
    }

    /**
     * Only tries when neither a database nor a connection is held; if no connection is found it
     * returns null, and a later call tries again.
     */
    public Database getDatabase() {
        if (database == null && conn == null) {
            Optional<Connection> possibleConn = RCVCommandBase.getConnection(dbUniqueName);
            possibleConn.ifPresent(connection -> {
                this.conn = connection;
                this.database = RCVCommandBase.getDatabase(conn);
            });
        }
        return database;
    }

    /**
     * Reads the field directly, not getDatabase, so a workflow built from a name alone gets the
     * cached OCID without opening a connection.
     */
    public String getProtectedDatabaseOcid() {
        if (database != null) {
            return database.getOcid();
        } else if (dbUniqueName != null) {
            return FleetAgentContext.get(dbUniqueName).getProtectedDatabaseCache().getOcid();
        } else {
            return null;
        }
    }

    public boolean isProtectedDatabaseOnboarded() {
        return getProtectedDatabaseOcid() != null;
    }

    @Override
    public boolean isApplicable() {
        // Logs a not-onboarded result for the unique name before refusing, so callers only need to
        // check the boolean.
        if (!isProtectedDatabaseOnboarded()) {
            Result result = Result.pdDatabaseNotOnboarded(dbUniqueName);
            super.logResult(result);
            return false;
        }
        return true;
    }

    /**
     * Requires database to be set, which holds when built from a connection or after getDatabase
     * found one.
     */
    public void saveMetadata() {
        database.getFleetAgentContext().getProtectedDatabaseCache().save();
    }
}
