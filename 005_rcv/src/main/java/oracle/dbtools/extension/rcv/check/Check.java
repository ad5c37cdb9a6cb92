/*
 * Abstract base for one check: it holds the connection, a display name, a CheckId and whether the
 * check should also run on remote nodes, and subclasses supply run() to produce a CheckResult. The
 * two loggers are built lazily on first request, both pointed at a log file named from the
 * lowercased id and the database unique name. Calling setLogger before getLogger means the lazy
 * logger is never created.
 */
package oracle.dbtools.extension.rcv.check;

import java.sql.Connection;

import oracle.dbtools.extension.rcv.logging.LogManager;
import oracle.dbtools.extension.rcv.utils.DatabaseUtils;
import oracle.dbtools.extension.rcv.workflows.WorkflowLogger;

public abstract class Check {
    private String name;
    private CheckId id;
    private CheckResult.Status status;
    private WorkflowLogger logger;
    private WorkflowLogger quietLogger;
    private Connection conn;
    private boolean runOnRemoteNodes;

    public Check(Connection conn, String name, CheckId id) {
        // Checks built through this constructor run only on the local node.
        this(conn, name, id, false);
    }

    public Check(Connection conn, String name, CheckId id, boolean runOnRemoteNodes) {
        this.conn = conn;
        this.name = name;
        this.id = id;
        this.runOnRemoteNodes = runOnRemoteNodes;
    }

    public abstract CheckResult run();

    public String getName() {
        return name;
    }

    public CheckId getId() {
        return id;
    }

    public boolean runOnRemoteNodes() {
        return this.runOnRemoteNodes;
    }

    public CheckResult.Status getStatus() {
        return status;
    }

    public WorkflowLogger getLogger() {
        // The first call reads the database unique name through conn, so the connection must still
        // be usable at that point.
        if (logger == null) {
            String logFile = LogManager.getLogFile(this.id.toString().toLowerCase(), DatabaseUtils.getDbUniqueName(this.conn));
            logger = LogManager.getLogger(logFile);
        }
        return logger;
    }

    public WorkflowLogger getQuietLogger() {
        if (quietLogger == null) {
            String logFile = LogManager.getLogFile(this.id.toString().toLowerCase(), DatabaseUtils.getDbUniqueName(this.conn));
            // Same file name as getLogger, but the logger is requested with the flag false.
            quietLogger = LogManager.getLogger(logFile, false);
        }
        return quietLogger;
    }

    public void setLogger(WorkflowLogger logger) {
        this.logger = logger;
    }
}
