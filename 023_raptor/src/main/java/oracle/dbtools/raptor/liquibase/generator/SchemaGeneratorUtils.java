/*
 * Manages the capture objects used during schema generation, a capture table and a package spec
 * and body, through the connection LbUtils holds. The SQL for each step is a named query loaded
 * through QueryUtils. It runs through doDbWork, which executes it with the script runner; on a
 * flagged error it writes the captured output to the Liquibase context and throws SQLException.
 * createCaptureObjects drops and recreates the table, then creates the package only when its check
 * query counts zero. cloneCaptureTable copies DATABASECHANGELOG_EXPORT into a named table.
 */
package oracle.dbtools.raptor.liquibase.generator;

import com.google.common.base.Throwables;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;

import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.liquibase.util.LbUtils;
import oracle.dbtools.raptor.liquibase.util.QueryUtils;
import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.util.Logger;

public  class SchemaGeneratorUtils {
    public static void cloneCaptureTable(Connection conn, String name) {
        DBUtil dbUtil = DBUtil.getInstance(conn);
        // A failed drop, for example because the table is absent, is ignored so the copy can still
        // be attempted.
        try { dbUtil.execute("drop table " + name); } catch (Exception e) { }
        try {
            // The table name is joined into the SQL as given, and a failed copy is only logged.
            dbUtil.execute("create table " + name + " as select * from DATABASECHANGELOG_EXPORT");
        } catch (Exception e) {
            Logger.warn(SchemaGeneratorUtils.class, Throwables.getStackTraceAsString(LbUtils.getRoot(e)));
        }
    }

    /**
     * Each drop is tried separately, so a failing package drop still lets the table drop run. Only
     * SQLException is suppressed.
     */
    public static void dropCaptureObjects() {
        try {
            dropCapturePackage();
        } catch (SQLException e) {
            // swallow exception
        }
        try {
            dropCaptureTable();
        } catch (SQLException e) {
            // swallow exception if the objects don't exist
        }
    }

    public static void dropCapturePackage() throws SQLException {
        String dropCapturePackage = QueryUtils.getXMLQueries().getQuery("dropCapturePackage", LbUtils.getLbConnection().getUnderlyingConnection()).getSql();
        doDbWork(dropCapturePackage, LbUtils.getLbConnection().getUnderlyingConnection());

    }

    public static void dropCaptureTable() throws SQLException {

        String dropCaptureTable = QueryUtils.getXMLQueries().getQuery("dropCaptureTable", LbUtils.getLbConnection().getUnderlyingConnection()).getSql();
        doDbWork(dropCaptureTable, LbUtils.getLbConnection().getUnderlyingConnection());
    }

    /**
     * Runs the script with its output captured in memory. The buffered stream must be flushed
     * before the byte array is read, or buffered output would be lost. Error state is read from
     * the runner context properties after execution.
     */
    private static void doDbWork(String sql, Connection conn) throws SQLException {
        String output;
        ByteArrayOutputStream  BaS = new ByteArrayOutputStream ();
        BufferedOutputStream BoS =new BufferedOutputStream(BaS);
        ScriptExecutor m_executor = new ScriptExecutor(conn);
        m_executor.setStmt(sql);
        m_executor.setOut(BoS);
        m_executor.run();
        try {
            BoS.flush();
            output = BaS.toString();
        } catch (IOException e) {
            output = null;
        }
        ScriptRunnerContext m_scriptRunnerContext = m_executor.getScriptRunnerContext();

        Boolean hasErrors = (Boolean) m_scriptRunnerContext.getProperties().get("sqldev.error");
        String error = (String) m_scriptRunnerContext.getProperties().get("sqldev.last.err.message.forsqlcode");
        if (hasErrors) {
            // Captured script output goes to the Liquibase context before the exception is thrown,
            // so the failing statement's messages are still reported.
            LbUtils.getContext().write(output);
            throw new SQLException(error);
        }
    }

    public static void createCaptureObjects() throws SQLException {
        // An existing table is dropped first so the create statement does not fail.
        if (doesCaptureTableExist())
            dropCaptureTable();
        createCaptureTable();
        if (doesCapturePackageExist()) {
            // Collation is set only around package creation and cleared afterwards.
            LbUtils.setCollation();
            createCapturePackage();
            LbUtils.clearCollation();
        }
    }

    public static boolean doesCaptureTableExist()  {
        DBUtil dbUtil = DBUtil.getInstance(LbUtils.getLbConnection().getUnderlyingConnection());
        String count = dbUtil.executeReturnOneCol(QueryUtils.getXMLQueries().getQuery("checkLbtable", LbUtils.getLbConnection().getUnderlyingConnection()).getSql());
        // A nonzero count from the check query is taken to mean the table exists.
        return 0 != Integer.parseInt(count);
    }

    public static void createCaptureTable() throws SQLException {
        String createCaptureTable = QueryUtils.getXMLQueries().getQuery("createCaptureTable", LbUtils.getLbConnection().getUnderlyingConnection()).getSql();
        doDbWork(createCaptureTable, LbUtils.getLbConnection().getUnderlyingConnection());

    }

    public static boolean doesCapturePackageExist() {
        DBUtil dbUtil = DBUtil.getInstance(LbUtils.getLbConnection().getUnderlyingConnection());
        String count = dbUtil.executeReturnOneCol(QueryUtils.getXMLQueries().getQuery("checkLbPackage", LbUtils.getLbConnection().getUnderlyingConnection()).getSql());
        // Returns true when the count is zero, which createCaptureObjects takes as the cue to
        // create the package.
        return 0 == Integer.parseInt(count);
    }

    public static void createCapturePackage() throws SQLException {
            String createPackageSpec = QueryUtils.getXMLQueries().getQuery("createCapturePackageSpec", LbUtils.getLbConnection().getUnderlyingConnection()).getSql();
            String createPackageBody = QueryUtils.getXMLQueries().getQuery("createCapturePackageBody", LbUtils.getLbConnection().getUnderlyingConnection()).getSql();
            // The spec is created before the body, because Oracle compiles a package body against
            // its spec.
            doDbWork(createPackageSpec, LbUtils.getLbConnection().getUnderlyingConnection());
            doDbWork(createPackageBody, LbUtils.getLbConnection().getUnderlyingConnection());
    }

}
