/*
 * Base class for calls into the fleet engine. The constructor prepares the builder's PL/SQL call
 * on the builder's connection, subclasses bind parameters in their own constructors and run the
 * statement in execute, and close releases the statement. Because it is AutoCloseable, a request
 * fits in try-with-resources; close leaves the connection open.
 */
package oracle.dbtools.extension.rcv.models.commandengine;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.logging.Logger;

import oracle.dbtools.extension.rcv.commands.RcvMessages;
import oracle.dbtools.extension.rcv.workflows.Result;

public abstract class FleetEngineRequest implements AutoCloseable {

    private Connection conn;
    private String dbUniqueName;
    private CallableStatement cs;
    private Logger logger;

    protected FleetEngineRequest(Builder<?> builder) {
        this.conn = builder.conn;
        this.dbUniqueName = builder.dbUniqueName;
        this.logger = builder.logger;
        try {
            // The call is prepared eagerly, so a failure surfaces from build rather than from
            // execute and is rethrown through Result.fengDatabaseSqlException.
            this.cs = this.conn.prepareCall(builder.plsqlCall);
        }
        catch (SQLException e) {
            throw Result.fengDatabaseSqlException(RcvMessages.format("FENG_PREPARE_STMT_ERROR_MSG"), e);
        }
    }

    public Connection getFleetEngineConnection() {
        return this.conn;
    }

    public CallableStatement getCallableStatement() {
        return this.cs;
    }

    public String getDbUniqueName() {
        return this.dbUniqueName;
    }

    protected Logger getLogger() {
        return this.logger;
    }

    public void close() throws SQLException {
        if (cs != null) {
            try {
                cs.close();
            }
            finally {
                // Cleared even when close throws, so a second close does nothing; after close,
                // getCallableStatement returns null.
                cs = null;
            }
        }
    }

    /**
     * Runs Block of PLSQL to interact with the FleetEngine
     * @param <R> Return data type of the response
     * @return FleetEngineResponse with generic data
     * @throws SQLException
     */
    public abstract <R> FleetEngineResponse<R> execute() throws SQLException;

    /**
     * T is the concrete builder type, so self can return it for fluent calls in subclasses.
     */
    public static abstract class Builder<T extends FleetEngineRequest.Builder<T>> {

        private Connection conn;
        private String dbUniqueName;
        private String plsqlCall;
        private Logger logger;

        public Builder(Connection conn, String dbUniqueName, String plsqlCall, Logger logger) {
            this.conn = conn;
            this.dbUniqueName = dbUniqueName;
            this.plsqlCall = plsqlCall;
            this.logger = logger;
        }

        protected void setLogger(Logger logger) {
            this.logger = logger;
        }

        public abstract FleetEngineRequest build();
        public abstract T self();

    }

}
