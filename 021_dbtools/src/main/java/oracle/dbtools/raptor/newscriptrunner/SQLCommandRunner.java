package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedOutputStream;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.db.ConnectionResolver;
import oracle.dbtools.db.DBUtil;
import oracle.dbtools.raptor.query.Bind;

/**
 * Runs one statement on the context's connection. Subclasses do the running ({@link SQL} for SQL,
 * {@link PLSQL} for PL/SQL); this class holds the command, the connection, the statements to close
 * and the bind handling they share.
 */
public abstract class SQLCommandRunner implements Runnable {

    protected ISQLCommand cmd;
    protected BufferedOutputStream out;
    protected Connection conn;
    /** Name the connection is registered under (for error reporting), may be null. */
    protected String connName;
    private ScriptRunnerContext scriptRunnerContext;

    /** Statement to close after the run (plain or prepared). */
    protected Statement cstmt;
    protected PreparedStatement stmt;
    protected CallableStatement callStmt;
    /** MySQL CALL with user-defined (OUT) variables. */
    protected Statement outVariableStatement;

    /** Bind names used more than once in a PL/SQL block (null when none). */
    protected Set<String> doubleBinds;
    /** The block rewritten for doubleBinds. */
    protected String altSQL;
    /** Prefix of the generated names for double binds. */
    protected String myUniq = "SQLDEV_BIND_";
    protected String myUniqException = "SQLDEV_EXC_";
    /** Generated bind name to the user's bind name. */
    protected Map<String, String> lookUpMangle = new HashMap<String, String>();

    public SQLCommandRunner(ISQLCommand cmd, BufferedOutputStream out) {
        this.cmd = cmd;
        this.out = out;
    }

    @Override
    public abstract void run();

    public ISQLCommand getCmd() {
        return cmd;
    }

    public void setScriptRunnerContext(ScriptRunnerContext ctx) {
        this.scriptRunnerContext = ctx;
    }

    /**
     * Without a set context, a private one is created once and reused. Properties put there are
     * not seen by other runners.
     */
    public ScriptRunnerContext getScriptRunnerContext() {
        if (scriptRunnerContext == null) {
            scriptRunnerContext = new ScriptRunnerContext();
        }
        return scriptRunnerContext;
    }

    public void setConn(Connection conn) {
        this.conn = conn;
        // The old name is cleared first, so a failed lookup leaves null rather than the previous
        // connection's name.
        this.connName = null;
        if (conn != null) {
            try {
                // A RuntimeException here leaves connName null.
                connName = ConnectionResolver.getConnectionName(conn);
            } catch (RuntimeException e) {
                // unnamed connection
            }
        }
    }

    public Connection getConn() {
        return conn;
    }

    public BufferedOutputStream getOut() {
        return out;
    }

    public static void report(ScriptRunnerContext ctx, String s) {
        ScriptUtils.report(ctx, s);
    }

    /** Applies WHENEVER SQLERROR (sqlError true) or OSERROR. */
    protected void doWhenever(boolean sqlError) {
        ScriptUtils.doWhenever(getScriptRunnerContext(), cmd, conn, sqlError);
    }

    /** The text whose binds are bound: the rewritten block when double binds were rewritten. */
    protected String alteredSQL(Set<String> doubleBinds, String sql, String altSQL) {
        // The rewritten block is used only when both the double-bind set and the rewritten text
        // are non-null.
        return (doubleBinds != null && altSQL != null) ? altSQL : sql;
    }

    /** The bind names in parameter order; a PL/SQL block binds each name once. */
    protected List<String> getBindNamesForStatement() {
        return DBUtil.getBindNames(alteredSQL(doubleBinds, cmd.getSql(), altSQL), true);
    }

    /** The bind variable (VARIABLE) of that name, or null. */
    protected Bind findBind(String name) {
        Map<String, Bind> vars = getScriptRunnerContext().getVarMap();
        // Lookup order: the upper-cased name, then the name as written, then the context's
        // "BINDMAP" property.
        Bind b = vars == null ? null : vars.get(name.toUpperCase(Locale.US));
        if (b == null && vars != null) {
            b = vars.get(name);
        }
        if (b == null) {
            Object bindMap = getScriptRunnerContext().getProperty("BINDMAP");
            if (bindMap instanceof Map) {
                Object o = ((Map<?, ?>) bindMap).get(name);
                if (o instanceof Bind) {
                    b = (Bind) o;
                }
            }
        }
        return b;
    }

    /**
     * Sets the value of each bind from the context's bind variables.
     *
     * @return false (after reporting) when a bind variable is not declared
     */
    protected boolean setBinds(PreparedStatement ps) throws SQLException {
        List<String> names = getBindNamesForStatement();
        // JDBC parameter indexes start at 1.
        int idx = 1;
        for (String name : names) {
            // Generated names are mapped back to the user's name. An unmapped or undeclared one is
            // bound as NULL instead of failing the run.
            if (doubleBinds != null && name.contains(myUniq + "Init")) {
                String user = lookUpMangle.get(name);
                Bind b = user == null ? null : findBind(user);
                setValue(ps, idx++, b);
                continue;
            }
            Bind b = findBind(name);
            if (b == null) {
                cmd.setFail();
                // The command and the context are marked failed before the SP2-0552 report.
                getScriptRunnerContext().putProperty("sqldev.error", Boolean.TRUE);
                report(getScriptRunnerContext(), "SP2-0552: Bind variable \"" + name.toUpperCase(Locale.US)
                        + "\" not declared.");
                // This stops at the first undeclared bind. Parameters before it have already been
                // set.
                return false;
            }
            setValue(ps, idx++, b);
        }
        return true;
    }

    private static void setValue(PreparedStatement ps, int idx, Bind b) throws SQLException {
        String value = b == null ? null : b.getValue();
        // A missing bind or type is treated as VARCHAR2.
        String type = b == null || b.getType() == null ? "VARCHAR2" : b.getType().toUpperCase(Locale.US);
        if (value == null) {
            // The SQL type of a NULL must be given. NUMBER types and types containing FLOAT or
            // DOUBLE use NUMERIC, everything else VARCHAR.
            ps.setNull(idx, type.startsWith("NUMBER") || type.contains("FLOAT") || type.contains("DOUBLE")
                    ? Types.NUMERIC : Types.VARCHAR);
            return;
        }
        // e.g. " 12.5 " is trimmed and bound as 12.5. A value that is not a number, such as "abc",
        // falls through to setString.
        if (type.startsWith("NUMBER") || type.startsWith("BINARY_")) {
            try {
                ps.setBigDecimal(idx, new BigDecimal(value.trim()));
                return;
            } catch (NumberFormatException e) {
                // fall back to text
            }
        }
        ps.setString(idx, value);
    }

    /** Closes the statements of the run, ignoring errors. */
    protected void closeStatements() {
        // Each statement is closed on its own, so a failure on one still lets the others close.
        for (Statement s : new Statement[] { cstmt, stmt, callStmt, outVariableStatement }) {
            if (s != null) {
                try {
                    s.close();
                } catch (SQLException e) {
                    // already closed
                }
            }
        }
        // The fields are cleared so a second call does not close the same statements again.
        cstmt = null;
        stmt = null;
        callStmt = null;
        outVariableStatement = null;
    }
}
