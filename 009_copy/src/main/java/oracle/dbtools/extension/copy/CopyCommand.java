package oracle.dbtools.extension.copy;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.db.LockManager;
import oracle.dbtools.extension.SQLCLService;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerDbArb;

/**
 * The SQL*Plus COPY command: copies the rows of a query from one database to a table in another.
 *
 * <pre>
 * COPY {FROM db | TO db | FROM db TO db} {APPEND|CREATE|INSERT|REPLACE} table [(column, ...)] USING query
 * </pre>
 *
 * db is user[/password]@connect_identifier; a side that is not named is the current connection.
 * Rows are fetched and inserted in batches of ARRAYSIZE rows, committed after every COPYCOMMIT
 * batches (0: once at the end); LONG and CLOB values are cut to LONG characters.
 */
public class CopyCommand extends CommandListener implements SQLCLService, IHelp {

    private static final String COPY = "COPY"; //$NON-NLS-1$
    private static final String HELP_BUNDLE = "oracle.dbtools.extension.copy.Help"; //$NON-NLS-1$
    /**
     * A LONG setting at or above this size is reported as unlimited.
     */
    private static final int MAX_LONG = 2_000_000_000;

    /** [FROM db [AS x]] [TO db [AS x]] mode table [(columns)] -- the part before USING. */
    private static final Pattern HEAD = Pattern.compile(
            "\\s*(?:FROM\\s+(\\S+)(\\s+AS\\s+\\S+)?\\s+)?(?:TO\\s+(\\S+)(\\s+AS\\s+\\S+)?\\s+)?([^\\s(]+)\\s+([^\\s(]+)\\s*(?:\\((.*)\\))?\\s*", //$NON-NLS-1$
            Pattern.CASE_INSENSITIVE | Pattern.DOTALL);
    /**
     * USING needs whitespace on both sides, so a name that merely contains USING does not split
     * the command.
     */
    private static final Pattern USING = Pattern.compile("\\sUSING\\s", Pattern.CASE_INSENSITIVE); //$NON-NLS-1$

    private enum Mode {
        APPEND, CREATE, INSERT, REPLACE
    }

    /** A database named by FROM or TO. */
    private static final class Database {
        final String user;
        final String password;
        final String connectIdentifier;

        Database(String spec) {
            // The last '@' splits credentials from the connect identifier, and the first '/'
            // splits user from password, so a password may contain '@' or '/'. For example,
            // "u/p@x@db" gives user u, password p@x and identifier db. Without '@' the identifier
            // is empty. Without '/' the password is null and is not sent.
            int at = spec.lastIndexOf('@');
            String credentials = at < 0 ? spec : spec.substring(0, at);
            connectIdentifier = at < 0 ? "" : spec.substring(at + 1); //$NON-NLS-1$
            int slash = credentials.indexOf('/');
            user = slash < 0 ? credentials : credentials.substring(0, slash);
            password = slash < 0 ? null : credentials.substring(slash + 1);
        }

        Connection open() throws SQLException {
            Properties props = new Properties();
            props.setProperty("user", user); //$NON-NLS-1$
            if (password != null) {
                props.setProperty("password", password); //$NON-NLS-1$
            }
            return DriverManager.getConnection("jdbc:oracle:thin:@" + connectIdentifier, props); //$NON-NLS-1$
        }

        /** user@connect_identifier, without the password. */
        @Override
        public String toString() {
            // Connection failures and row summaries print this form. With no connect identifier,
            // only the user is shown.
            return connectIdentifier.isEmpty() ? user : user + '@' + connectIdentifier;
        }
    }

    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        String sql = cmd.getSql();
        // A command that is not COPY returns false so another listener can take it. From here on,
        // true is returned even on error, since the command has been handled.
        if (!matches(COPY, sql)) {
            return false;
        }
        // SQL*Plus continuation: a line ending in '-' goes on on the next line
        String text = sql.trim().substring(COPY.length()).replaceAll("\\s-[ \\t]*\\r?\\n", " "); //$NON-NLS-1$ //$NON-NLS-2$
        Matcher using = USING.matcher(text);
        // The first USING ends the head. Everything after it, including any later USING, is the
        // query.
        Matcher head = using.find() ? HEAD.matcher(text.substring(0, using.start())) : null;
        if (head == null || !head.matches()) {
            ctx.writeln(Messages.getString(Messages.COPY_SYNTAX_ERROR));
            return true;
        }
        String query = stripTerminator(text.substring(using.end()));
        // Groups 2 and 4 are the AS clauses of FROM and TO; any AS is refused before a connection
        // is made.
        if (head.group(2) != null || head.group(4) != null) {
            ctx.writeln(Messages.getString(Messages.COPY_ERR_SYSDBA));
            return true;
        }
        Database from = head.group(1) == null ? null : new Database(head.group(1));
        Database to = head.group(3) == null ? null : new Database(head.group(3));
        // At least one side must be named; the other falls back to the current connection.
        if (from == null && to == null) {
            ctx.writeln(Messages.getString(Messages.COPY_EITHER_FROM_OR_TO));
            return true;
        }
        Mode mode;
        try {
            // Locale.ROOT keeps the upper-casing locale-independent, so "insert" matches INSERT
            // under any default locale.
            mode = Mode.valueOf(head.group(5).toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException e) {
            ctx.writeln(Messages.format(Messages.COPY_UNKNOWN, head.group(5)));
            return true;
        }
        String table = head.group(6);
        List<String> columns = head.group(7) == null ? null : splitColumns(head.group(7));
        // A column list of only commas or blanks yields an empty list and is a syntax error, as is
        // an empty query.
        if (query.isEmpty() || (columns != null && columns.isEmpty())) {
            ctx.writeln(Messages.getString(Messages.COPY_SYNTAX_ERROR));
            return true;
        }
        new Copy(ctx, conn, from, to, mode, table, columns, query).run();
        return true;
    }

    /** One run of the command. */
    private static final class Copy {
        private final ScriptRunnerContext ctx;
        private final Connection current;
        private final Database from;
        private final Database to;
        private final Mode mode;
        private final String table;
        private final String tableName;
        private final List<String> columns;
        private final String query;
        private final int arraySize;
        private final int copyCommit;
        private final int longSize;

        Copy(ScriptRunnerContext ctx, Connection current, Database from, Database to, Mode mode, String table,
                List<String> columns, String query) {
            this.ctx = ctx;
            this.current = current;
            this.from = from;
            this.to = to;
            this.mode = mode;
            this.table = table;
            this.tableName = displayName(table);
            this.columns = columns;
            this.query = query;
            // Settings are read once per run, so a SET takes effect at the next COPY. The defaults
            // are ARRAYSIZE 15, COPYCOMMIT 0 and LONG 80.
            this.arraySize = intSetting(ctx, ScriptRunnerContext.ARRAYSIZE, 15);
            this.copyCommit = intSetting(ctx, ScriptRunnerContext.COPYCOMMIT, 0);
            this.longSize = intSetting(ctx, ScriptRunnerContext.SETLONG, 80);
        }

        void run() {
            ctx.writeln(""); //$NON-NLS-1$
            String size = String.valueOf(arraySize);
            ctx.writeln(Boolean.TRUE.equals(ctx.getProperty(ScriptRunnerContext.SQLPLUS_CLASSIC_MODE))
                    ? Messages.format(Messages.COPY_ARRAY_CLASSIC, size)
                    : Messages.format(Messages.COPY_ARRAY, size, size));
            ctx.writeln(copyCommit > 0 ? Messages.format(Messages.COPY_COMMIT, String.valueOf(copyCommit))
                    : Messages.format(Messages.COPY_COMMIT_WHEN_DONE, String.valueOf(copyCommit)));
            ctx.writeln(longSize >= MAX_LONG ? Messages.format(Messages.COPY_UNLIMITED_LONG, String.valueOf(longSize))
                    : Messages.format(Messages.COPY_LONG, String.valueOf(longSize)));

            // The current connection is needed only for a side that is not named.
            if ((from == null || to == null) && current == null) {
                ctx.writeln(ScriptRunnerDbArb.getString("NOT_CONNECTED")); //$NON-NLS-1$
                return;
            }
            Connection source = null;
            Connection target = null;
            List<Connection> locked = new ArrayList<>();
            try {
                // The source is opened first; if that fails, no target connection is opened.
                source = from == null ? current : connect(from);
                if (source == null) {
                    return;
                }
                target = to == null ? current : connect(to);
                if (target == null) {
                    return;
                }
                // Both connections are locked before copying, source first. The list keeps one
                // connection from being locked twice. Locks already taken are released in the
                // finally block, even when a later lock fails.
                for (Connection c : new Connection[] { source, target }) {
                    if (!locked.contains(c)) {
                        if (!LockManager.lock(c)) {
                            ctx.writeln(Messages.getString(Messages.COPY_FAILED_TO_LOCK_CONNECTION));
                            return;
                        }
                        locked.add(c);
                    }
                }
                copy(source, target);
            } finally {
                for (Connection c : locked) {
                    LockManager.unlock(c);
                }
                // Only a connection COPY opened is closed. For an unnamed side null is passed, so
                // the current connection stays open.
                close(from == null ? null : source);
                close(to == null ? null : target);
            }
        }

        /** Closes a connection COPY opened itself; null (the current connection) is left alone. */
        private static void close(Connection c) {
            if (c != null) {
                try {
                    c.close();
                } catch (SQLException ignored) {
                    // nothing more to do with it
                }
            }
        }

        private Connection connect(Database db) {
            try {
                return db.open();
            } catch (SQLException e) {
                ctx.writeln(Messages.format(Messages.COPY_CONNECTION_FAILED, db.toString(), e.getMessage()));
                return null;
            }
        }

        private void copy(Connection source, Connection target) {
            try (PreparedStatement select = source.prepareStatement(query)) {
                ResultSetMetaData md;
                // A query the driver cannot describe, by an exception or by null or empty
                // metadata, ends the copy before any table is touched.
                try {
                    md = select.getMetaData();
                } catch (SQLException e) {
                    md = null;
                }
                if (md == null || md.getColumnCount() == 0) {
                    ctx.writeln(Messages.format(Messages.COPY_USING_NOT_DESCRIBED, query));
                    return;
                }
                int count = md.getColumnCount();
                int[] types = new int[count];
                String[] names = new String[count];
                for (int i = 1; i <= count; i++) {
                    types[i - 1] = md.getColumnType(i);
                    names[i - 1] = md.getColumnLabel(i);
                    // National character columns are refused whether the driver reports them by
                    // JDBC type or only by type name.
                    if (isNational(types[i - 1], md.getColumnTypeName(i))) {
                        ctx.writeln(Messages.format(Messages.COPY_UNSUPPORTED_NATIONAL, names[i - 1]));
                        return;
                    }
                }
                // The column list is checked before the destination is created or dropped.
                if (columns != null && columns.size() != count) {
                    ctx.writeln(Messages.format(Messages.COPY_NUMBER_OF_COLUMNS_MISMATCH,
                            String.valueOf(columns.size()), String.valueOf(count)));
                    return;
                }
                if (!prepareTable(target, md, names)) {
                    return;
                }
                transfer(select, target, types);
            } catch (SQLException e) {
                ctx.writeln(e.getMessage());
            }
        }

        /** Creates, replaces or checks the destination as the mode says; false when the copy must stop. */
        private boolean prepareTable(Connection target, ResultSetMetaData md, String[] names) throws SQLException {
            // Any failure of the probe counts as a missing table, so a destination that cannot be
            // read is treated as absent.
            int existing = destinationColumns(target);
            boolean exists = existing >= 0;
            if (mode == Mode.CREATE && exists) {
                ctx.writeln(Messages.format(Messages.COPY_DESTINATION_DOES_EXIST, tableName));
                return false;
            }
            if (mode == Mode.INSERT && !exists) {
                ctx.writeln(Messages.format(Messages.COPY_DESTINATION_DOES_NOT_EXIST, tableName));
                return false;
            }
            // REPLACE drops an existing table and then takes the create path. APPEND creates the
            // table only when it is missing.
            if (mode == Mode.REPLACE && exists) {
                try (Statement st = target.createStatement()) {
                    st.execute("DROP TABLE " + table); //$NON-NLS-1$
                }
                exists = false;
            }
            if (!exists) {
                List<String> created = new ArrayList<>();
                for (String name : names) {
                    // Query labels are quoted where needed; a column list given by the user is
                    // used exactly as written.
                    created.add(quote(name));
                }
                String ddl = createTable(md, columns == null ? created : columns);
                try (Statement st = target.createStatement()) {
                    st.execute(ddl);
                } catch (SQLException e) {
                    ctx.writeln(Messages.format(Messages.COPY_CREATE_ERROR, tableName, e.getMessage()));
                    return false;
                }
                // The table is probed again after CREATE, so the copy stops if the table still
                // cannot be read.
                if (destinationColumns(target) < 0) {
                    ctx.writeln(Messages.format(Messages.COPY_DESTINATION_WAS_NOT_CREATED, tableName));
                    return false;
                }
                ctx.writeln(Messages.format(Messages.COPY_TABLE_CREATED, tableName));
                return true;
            }
            // Without a column list, the query and the existing table must have the same number of
            // columns. With a list, the count is not compared to the table.
            if (columns == null && names.length > existing) {
                ctx.writeln(Messages.format(Messages.COPY_NUMBER_OF_SRC_COLUMNS_MORE_THAN_DEST,
                        String.valueOf(names.length), tableName, String.valueOf(existing)));
                return false;
            }
            if (columns == null && names.length < existing) {
                ctx.writeln(Messages.format(Messages.COPY_NUMBER_OF_SRC_COLUMNS_LESS_THAN_DEST,
                        String.valueOf(names.length), tableName, String.valueOf(existing)));
                return false;
            }
            return true;
        }

        /** The number of columns of the destination table, or -1 when it does not exist. */
        private int destinationColumns(Connection target) {
            try (Statement st = target.createStatement();
                    ResultSet rs = st.executeQuery("SELECT * FROM " + table + " WHERE 1 = 0")) { //$NON-NLS-1$ //$NON-NLS-2$
                return rs.getMetaData().getColumnCount();
            } catch (SQLException e) {
                return -1;
            }
        }

        private String createTable(ResultSetMetaData md, List<String> names) throws SQLException {
            StringBuilder ddl = new StringBuilder("CREATE TABLE ").append(table).append(" ("); //$NON-NLS-1$ //$NON-NLS-2$
            for (int i = 1; i <= md.getColumnCount(); i++) {
                if (i > 1) {
                    ddl.append(", "); //$NON-NLS-1$
                }
                // The names line up with the query columns by index; a column list has already
                // been checked to have the same length.
                ddl.append(names.get(i - 1)).append(' ').append(columnType(md, i));
                // Only a column reported as columnNoNulls gets NOT NULL; unknown nullability
                // leaves the column nullable.
                if (md.isNullable(i) == ResultSetMetaData.columnNoNulls) {
                    ddl.append(" NOT NULL"); //$NON-NLS-1$
                }
            }
            return ddl.append(')').toString();
        }

        /** Fetches and inserts in batches of ARRAYSIZE rows, committing as COPYCOMMIT says. */
        private void transfer(PreparedStatement select, Connection target, int[] types) throws SQLException {
            StringBuilder insert = new StringBuilder("INSERT INTO ").append(table); //$NON-NLS-1$
            if (columns != null) {
                insert.append(" (").append(String.join(", ", columns)).append(')'); //$NON-NLS-1$ //$NON-NLS-2$
            }
            insert.append(" VALUES ("); //$NON-NLS-1$
            // There is one placeholder per query column, in query order.
            for (int i = 0; i < types.length; i++) {
                insert.append(i == 0 ? "?" : ", ?"); //$NON-NLS-1$ //$NON-NLS-2$
            }
            insert.append(')');

            // Auto-commit is turned off so that commits follow COPYCOMMIT. The original setting is
            // restored in the finally block whether or not the copy succeeds.
            boolean autoCommit = target.getAutoCommit();
            long selected = 0;
            long inserted = 0;
            int batches = 0;
            try (PreparedStatement ins = target.prepareStatement(insert.toString())) {
                target.setAutoCommit(false);
                select.setFetchSize(arraySize);
                int pending = 0;
                try (ResultSet rs = select.executeQuery()) {
                    while (rs.next()) {
                        selected++;
                        for (int i = 1; i <= types.length; i++) {
                            bind(rs, ins, i, types[i - 1]);
                        }
                        ins.addBatch();
                        // A batch is sent when it holds ARRAYSIZE rows. With ARRAYSIZE 0 it never
                        // fills, so all rows go into the final batch.
                        if (++pending == arraySize) {
                            inserted += execute(ins, pending);
                            pending = 0;
                            // Only full batches count toward COPYCOMMIT. With ARRAYSIZE 2,
                            // COPYCOMMIT 1 and 3 rows, the first batch of 2 is committed and
                            // reported. The last row goes into the final batch and is committed at
                            // the end.
                            if (copyCommit > 0 && ++batches % copyCommit == 0) {
                                target.commit();
                                ctx.writeln(Messages.format(Messages.COPY_ROWS_COMMITED_TWO_ARG, String.valueOf(inserted), tableName));
                            }
                        }
                    }
                }
                if (pending > 0) {
                    inserted += execute(ins, pending);
                }
                // This commit always runs, so COPYCOMMIT 0 commits once at the end.
                target.commit();
            } catch (SQLException e) {
                try {
                    // Rollback undoes only the rows since the last commit; batches already
                    // committed under COPYCOMMIT stay in the table.
                    target.rollback();
                } catch (SQLException ignored) {
                    // the copy's own error is the one to report
                }
                throw e;
            } finally {
                try {
                    target.setAutoCommit(autoCommit);
                } catch (SQLException ignored) {
                    // a closed connection keeps no mode
                }
            }
            ctx.writeln(""); //$NON-NLS-1$
            ctx.writeln(Messages.format(Messages.COPY_ROWS_SELECTED, String.valueOf(selected),
                    from == null ? Messages.getString(Messages.COPY_DEFAULT_HOST) : from.toString()));
            ctx.writeln(Messages.format(Messages.COPY_ROWS_INSERTED, String.valueOf(inserted), tableName));
            ctx.writeln(Messages.format(Messages.COPY_ROWS_COMMITED, String.valueOf(inserted), tableName,
                    to == null ? Messages.getString(Messages.COPY_DEFAULT_HOST) : to.toString()));
            ctx.writeln(""); //$NON-NLS-1$
        }

        private static int execute(PreparedStatement ins, int pending) throws SQLException {
            int done = 0;
            for (int n : ins.executeBatch()) {
                done += n >= 0 ? n : 1; // SUCCESS_NO_INFO counts as one row
            }
            ins.clearBatch();
            // A batch never reports more rows than it bound: counts summing to 5 for 3 pending
            // rows give 3.
            return Math.min(done, pending);
        }

        private void bind(ResultSet rs, PreparedStatement ins, int i, int type) throws SQLException {
            switch (type) {
            case Types.CHAR:
            case Types.VARCHAR:
                setOrNull(ins, i, type, rs.getString(i));
                break;
            case Types.LONGVARCHAR:
            case Types.CLOB: {
                String s = rs.getString(i);
                // Text longer than LONG characters is cut: with LONG 80, a 100-character value
                // keeps its first 80.
                setOrNull(ins, i, type, s != null && s.length() > longSize ? s.substring(0, longSize) : s);
                break;
            }
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.INTEGER:
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.BIGINT:
                setOrNull(ins, i, type, rs.getBigDecimal(i));
                break;
            case Types.DATE:
            case Types.TIMESTAMP:
                setOrNull(ins, i, type, rs.getTimestamp(i));
                break;
            case Types.BINARY:
            case Types.VARBINARY:
            case Types.LONGVARBINARY:
            case Types.BLOB:
                setOrNull(ins, i, type, rs.getBytes(i));
                break;
            default:
                setOrNull(ins, i, type, rs.getObject(i));
                break;
            }
        }

        private static void setOrNull(PreparedStatement ins, int i, int type, Object value) throws SQLException {
            if (value == null) {
                // Null is bound with the source column's JDBC type.
                ins.setNull(i, type);
            } else {
                ins.setObject(i, value);
            }
        }
    }

    /** The column type of a created table for a query column, as the database would name it. */
    private static String columnType(ResultSetMetaData md, int i) throws SQLException {
        int precision = md.getPrecision(i);
        int scale = md.getScale(i);
        switch (md.getColumnType(i)) {
        case Types.CHAR:
            // The CHAR length is clamped to 1..2000: precision 0 gives CHAR(1), and 3000 gives
            // CHAR(2000).
            return "CHAR(" + Math.max(1, Math.min(precision, 2000)) + ")"; //$NON-NLS-1$ //$NON-NLS-2$
        case Types.VARCHAR:
            // VARCHAR2 falls back to 4000 when the precision is unknown or too large.
            return "VARCHAR2(" + (precision <= 0 || precision > 4000 ? 4000 : precision) + ")"; //$NON-NLS-1$ //$NON-NLS-2$
        case Types.LONGVARCHAR:
        case Types.CLOB:
            return "CLOB"; //$NON-NLS-1$
        case Types.NUMERIC:
        case Types.DECIMAL:
        case Types.INTEGER:
        case Types.SMALLINT:
        case Types.TINYINT:
        case Types.BIGINT:
            // A precision outside 1..38 gives an unconstrained NUMBER. The scale is written only
            // when positive: 7 and 2 give NUMBER(7,2), while 5 and 0 give NUMBER(5).
            if (precision <= 0 || precision > 38) {
                return "NUMBER"; //$NON-NLS-1$
            }
            return scale > 0 ? "NUMBER(" + precision + "," + scale + ")" : "NUMBER(" + precision + ")"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
        case Types.FLOAT:
        case Types.REAL:
        case Types.DOUBLE:
            return "NUMBER"; //$NON-NLS-1$
        case Types.DATE:
            return "DATE"; //$NON-NLS-1$
        case Types.TIMESTAMP:
            // the database's DATE reports itself as a timestamp type named DATE
            return "DATE".equalsIgnoreCase(md.getColumnTypeName(i)) ? "DATE" : "TIMESTAMP"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        case Types.TIMESTAMP_WITH_TIMEZONE:
            return "TIMESTAMP WITH TIME ZONE"; //$NON-NLS-1$
        case Types.BINARY:
        case Types.VARBINARY:
            // Binary columns of known length up to 2000 become RAW(n); longer or unknown ones
            // become BLOB.
            return precision > 0 && precision <= 2000 ? "RAW(" + precision + ")" : "BLOB"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        case Types.LONGVARBINARY:
        case Types.BLOB:
            return "BLOB"; //$NON-NLS-1$
        default:
            // Any other type is created with the type name the driver reports for the source
            // column.
            return md.getColumnTypeName(i);
        }
    }

    private static boolean isNational(int type, String typeName) {
        if (type == Types.NCHAR || type == Types.NVARCHAR || type == Types.LONGNVARCHAR || type == Types.NCLOB) {
            return true;
        }
        String t = typeName == null ? "" : typeName.toUpperCase(Locale.ROOT); //$NON-NLS-1$
        return t.equals("NCHAR") || t.equals("NVARCHAR2") || t.equals("NCLOB"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
    }

    /** A column name as SQL must write it: plain upper case names as they are, others quoted. */
    private static String quote(String name) {
        // Names already starting with a quote, or matching a plain upper-case identifier, pass
        // through. Others are quoted with inner quotes doubled: Name becomes "Name", and a"b
        // becomes "a""b".
        if (name.startsWith("\"") || name.matches("[A-Z][A-Z0-9_$#]*")) { //$NON-NLS-1$ //$NON-NLS-2$
            return name;
        }
        return '"' + name.replace("\"", "\"\"") + '"'; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /** The table name for messages: unquoted names in upper case, quoted ones without quotes. */
    private static String displayName(String table) {
        StringBuilder b = new StringBuilder();
        for (String part : table.split("\\.")) { //$NON-NLS-1$
            if (b.length() > 0) {
                b.append('.');
            }
            // Each dotted part is shown separately, so hr."My Tab" becomes HR.My Tab.
            b.append(part.startsWith("\"") && part.endsWith("\"") && part.length() > 1 //$NON-NLS-1$ //$NON-NLS-2$
                    ? part.substring(1, part.length() - 1)
                    : part.toUpperCase(Locale.ROOT));
        }
        return b.toString();
    }

    private static List<String> splitColumns(String list) {
        List<String> cols = new ArrayList<>();
        // Blank entries are dropped, so "a,,b" gives a and b. Names are trimmed but otherwise kept
        // as written.
        for (String c : list.split(",")) { //$NON-NLS-1$
            if (!c.isBlank()) {
                cols.add(c.trim());
            }
        }
        return cols;
    }

    /** The query without a trailing ';' or '/' line. */
    private static String stripTerminator(String query) {
        String q = query.trim();
        // Only one terminator is removed. A '/' counts only on its own line after a newline, so
        // "x/" keeps its slash.
        if (q.endsWith(";")) { //$NON-NLS-1$
            q = q.substring(0, q.length() - 1).trim();
        } else if (q.endsWith("\n/")) { //$NON-NLS-1$
            q = q.substring(0, q.length() - 2).trim();
        }
        return q;
    }

    private static int intSetting(ScriptRunnerContext ctx, String name, int defaultValue) {
        Object v = ctx.getProperty(name);
        // Numbers are truncated to int, and strings are parsed after trimming. Anything else, or
        // an unparsable value, gives the default.
        if (v instanceof Number) {
            return ((Number) v).intValue();
        }
        if (v != null) {
            try {
                return Integer.parseInt(v.toString().trim());
            } catch (NumberFormatException e) {
                // the default applies
            }
        }
        return defaultValue;
    }

    @Override
    public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    @Override
    public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    @Override
    public String getCommand() {
        return COPY;
    }

    @Override
    public Optional<String> getHelp(ScriptRunnerContext ctx, String pagePath) {
        try {
            java.util.ResourceBundle help = java.util.ResourceBundle.getBundle(HELP_BUNDLE, Locale.getDefault(),
                    CopyCommand.class.getClassLoader());
            // Both the COPY and COPY_EX keys must exist; a missing bundle or key gives no help
            // rather than an error.
            return Optional.of(help.getString(COPY) + "\n\n" + help.getString(COPY + "_EX")); //$NON-NLS-1$ //$NON-NLS-2$
        } catch (java.util.MissingResourceException e) {
            return Optional.empty();
        }
    }

    @Override
    public boolean isSqlPlus() {
        return true;
    }

    @Override
    public String getDescription() {
        return Messages.getString(Messages.EXT_DESC);
    }

    @Override
    public Class<? extends CommandListener> getCommandListener() {
        return CopyCommand.class;
    }

    @Override
    public String getExtensionName() {
        return Messages.getString(Messages.EXT_NAME);
    }

    @Override
    public String getExtensionDescription() {
        return Messages.getString(Messages.EXT_DESC);
    }

    @Override
    public String getExtensionVersion() {
        return Messages.getString(Messages.SQLclVersion_VERSION);
    }
}
