package oracle.dbtools.db;

import java.lang.ref.WeakReference;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

/**
 * Small helper around one JDBC connection: runs statements with positional ({@code List}) or
 * named ({@code Map}, matched to {@code :NAME} binds case-insensitively) bind values.
 * <p>
 * Failures are not thrown: the {@link SQLException} is recorded and handed out once by
 * {@link #getLastException()}, and the call returns {@code false}, {@code null} or an empty
 * list. One instance is kept per connection, so an error recorded by one caller is visible to
 * the next one asking the same connection.
 */
public class DBUtil {
    private static final Logger LOGGER = Logger.getLogger(DBUtil.class.getName());

    /** Value a bind prompt hands back for an explicit NULL. */
    public static final String NULL_VALUE = "(null)"; //$NON-NLS-1$

    /**
     * Weak keys mean a cached helper does not keep a dropped connection alive. The helper holds
     * its connection only through a WeakReference, because a strong reference from the value would
     * keep the key reachable and the entry would never leave.
     */
    private static final Map<Connection, DBUtil> INSTANCES = Collections.synchronizedMap(new WeakHashMap<>());
    /**
     * Only such names stay unquoted in addDoubleQuote. A name with lower case or other characters
     * is quoted so that its spelling is kept.
     */
    private static final Pattern PLAIN_NAME = Pattern.compile("[A-Z][A-Z0-9_$#]*"); //$NON-NLS-1$

    private final WeakReference<Connection> connection;
    private volatile SQLException lastException;
    private volatile boolean raiseError = true;

    protected DBUtil(Connection conn) {
        this.connection = new WeakReference<>(conn);
    }

    /**
     * The helper for {@code conn}; the same instance is returned for the same connection.
     */
    public static DBUtil getInstance(Connection conn) {
        if (conn == null) {
            // A null connection gets a fresh helper that is not cached. Its calls fail with "No
            // connection" and the failure is recorded.
            return new DBUtil(null);
        }
        synchronized (INSTANCES) {
            // A synchronized map locks on itself, so the lookup and insert run as one step and two
            // threads never get different helpers for one connection.
            return INSTANCES.computeIfAbsent(conn, DBUtil::new);
        }
    }

    /**
     * With {@code true} (the default) a failure is also logged with its statement; with
     * {@code false} it is only recorded for {@link #getLastException()}.
     */
    public void setRaiseError(boolean raiseError) {
        this.raiseError = raiseError;
    }

    /**
     * The exception recorded by the last failing call, or {@code null}. Reading it clears it.
     */
    public SQLException getLastException() {
        SQLException e = lastException;
        lastException = null;
        return e;
    }

    private Connection conn() throws SQLException {
        Connection c = connection.get();
        // The connection has been garbage collected. This is reported like any other SQL failure.
        if (c == null) {
            throw new SQLException("No connection"); //$NON-NLS-1$
        }
        return c;
    }

    private void record(SQLException e, String sql) {
        lastException = e;
        // callers report the error themselves; with raiseError the statement is logged too
        if (raiseError) {
            LOGGER.log(Level.FINE, e.getMessage() + " [" + sql + "]", e); //$NON-NLS-1$ //$NON-NLS-2$
        } else {
            LOGGER.log(Level.FINEST, e.getMessage(), e);
        }
    }

    // ----------------------------------------------------------------- execution

    public boolean execute(String sql) {
        // The cast selects the positional overload, since a bare null would match both List and
        // Map.
        return execute(sql, (List<?>) null);
    }

    public boolean execute(String sql, List<?> binds) {
        // Cleared first so that getLastException reports only this call's failure.
        lastException = null;
        try (PreparedStatement ps = prepare(sql, binds)) {
            ps.execute();
            return true;
        } catch (SQLException e) {
            record(e, sql);
            return false;
        }
    }

    public boolean execute(String sql, Map<String, ?> binds) {
        lastException = null;
        try (PreparedStatement ps = prepare(sql, binds)) {
            ps.execute();
            return true;
        } catch (SQLException e) {
            record(e, sql);
            return false;
        }
    }

    /**
     * Runs a query; the statement closes with the returned result set. {@code null} on failure.
     */
    public ResultSet executeQuery(String sql, List<?> binds) {
        lastException = null;
        PreparedStatement ps = null;
        try {
            ps = prepare(sql, binds);
            return query(ps);
        } catch (SQLException e) {
            // ps is still null when prepare failed, and closeQuietly accepts null. When the query
            // failed, the statement is closed here because no result set will close it.
            closeQuietly(ps);
            record(e, sql);
            return null;
        }
    }

    public ResultSet executeQuery(String sql, Map<String, ?> binds) {
        lastException = null;
        PreparedStatement ps = null;
        try {
            ps = prepare(sql, binds);
            return query(ps);
        } catch (SQLException e) {
            closeQuietly(ps);
            record(e, sql);
            return null;
        }
    }

    /** A query with named binds in Oracle {@code :NAME} form; {@code binds} may be null. */
    public ResultSet executeOracleQuery(String sql, Map<String, ?> binds) {
        return executeQuery(sql, binds);
    }

    public String executeReturnOneCol(String sql) {
        return executeReturnOneCol(sql, (List<?>) null);
    }

    /** First column of the first row as text, or {@code null} for no row or a failure. */
    public String executeReturnOneCol(String sql, List<?> binds) {
        return firstValue(executeQuery(sql, binds));
    }

    public String executeReturnOneCol(String sql, Map<String, ?> binds) {
        return firstValue(executeQuery(sql, binds));
    }

    public String executeOracleReturnOneCol(String sql, Map<String, ?> binds) {
        return firstValue(executeOracleQuery(sql, binds));
    }

    /**
     * Every row as a map from column label to value, in column order; empty on failure.
     */
    public List<Map<String, ?>> executeReturnList(String sql, Map<String, ?> binds) {
        List<Map<String, ?>> rows = new ArrayList<>();
        // executeQuery has already recorded any failure, so only an empty list is returned here.
        ResultSet rs = executeQuery(sql, binds);
        if (rs == null) {
            return rows;
        }
        try {
            ResultSetMetaData md = rs.getMetaData();
            int n = md.getColumnCount();
            while (rs.next()) {
                Map<String, Object> row = new LinkedHashMap<>();
                for (int i = 1; i <= n; i++) {
                    row.put(md.getColumnLabel(i), rs.getObject(i));
                }
                rows.add(row);
            }
        } catch (SQLException e) {
            // Rows read before a fetch error are still returned.
            record(e, sql);
        } finally {
            closeResultSet(rs);
        }
        return rows;
    }

    /**
     * A statement prepared with its binds set, not yet run; {@code null} on failure.
     */
    public PreparedStatement prepareExecute(String sql, Map<String, ?> binds) {
        lastException = null;
        try {
            // The caller owns the returned statement and must close it.
            return prepare(sql, binds);
        } catch (SQLException e) {
            record(e, sql);
            return null;
        }
    }

    /**
     * Lines waiting in DBMS_OUTPUT, each ending with a newline; a lone newline when there are none
     * or they cannot be read.
     */
    public String getDBMSOUTPUT() {
        StringBuilder out = new StringBuilder();
        // Each call hands back one line and a status. The loop stops at the first non-zero status.
        try (CallableStatement cs = conn().prepareCall("begin dbms_output.get_line(?, ?); end;")) { //$NON-NLS-1$
            cs.registerOutParameter(1, Types.VARCHAR);
            cs.registerOutParameter(2, Types.INTEGER);
            while (true) {
                cs.execute();
                if (cs.getInt(2) != 0) {
                    break;
                }
                String line = cs.getString(1);
                out.append(line == null ? "" : line).append('\n'); //$NON-NLS-1$
            }
        } catch (SQLException e) {
            // no DBMS_OUTPUT here (or not allowed): nothing to show, and no error for the caller
            LOGGER.log(Level.FINEST, e.getMessage(), e);
        }
        // No output reads as a single newline, never as an empty string.
        return out.length() == 0 ? "\n" : out.toString(); //$NON-NLS-1$
    }

    // ----------------------------------------------------------------- SQL preparation

    /**
     * Text ready for an Oracle call statement: trailing blanks and a closing "/" line dropped,
     * binds left in {@code :NAME} form.
     */
    public String prepareOracleSql(String sql) {
        if (sql == null) {
            return null;
        }
        String s = stripTrailing(sql);
        // Only a "/" alone on the last line is dropped: "begin null; end;\n/  " becomes "begin
        // null; end;", while "a/" keeps its slash. When the text is just "/", nl is -1 and the
        // result is empty.
        if (s.endsWith("/")) { //$NON-NLS-1$
            int nl = s.lastIndexOf('\n');
            if (s.substring(nl + 1).trim().equals("/")) { //$NON-NLS-1$
                s = stripTrailing(s.substring(0, Math.max(nl, 0)));
            }
        }
        return s;
    }

    /**
     * Text for other databases: as {@link #prepareOracleSql(String)}, with each {@code :NAME}
     * bind turned into a JDBC {@code ?} marker.
     */
    public String prepareNonOracleSql(String sql) {
        if (sql == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        String s = prepareOracleSql(sql);
        int last = 0;
        // Binds inside literals and comments are never replaced, because scanBinds skips them.
        for (int[] b : scanBinds(s)) {
            sb.append(s, last, b[0]).append('?');
            last = b[1];
        }
        sb.append(s.substring(last));
        return sb.toString();
    }

    private static String stripTrailing(String s) {
        int end = s.length();
        while (end > 0 && Character.isWhitespace(s.charAt(end - 1))) {
            end--;
        }
        return s.substring(0, end);
    }

    private PreparedStatement prepare(String sql, List<?> binds) throws SQLException {
        String text = sql;
        List<int[]> marks = scanBinds(sql);
        // Markers are rewritten only when values are given; otherwise the text goes to the driver
        // as written. Values are set by position in order of appearance, so a name used twice
        // needs its value twice in the list.
        if (binds != null && !binds.isEmpty() && !marks.isEmpty()) {
            text = replaceBinds(sql, marks);
        }
        // PL/SQL blocks and CALL or escape syntax need a CallableStatement.
        PreparedStatement ps = isCall(text) ? conn().prepareCall(text) : conn().prepareStatement(text);
        try {
            if (binds != null) {
                for (int i = 0; i < binds.size(); i++) {
                    setValue(ps, i + 1, binds.get(i));
                }
            }
            return ps;
        } catch (SQLException e) {
            // Closed before rethrowing so that a failed bind does not leave the statement open.
            closeQuietly(ps);
            throw e;
        }
    }

    private PreparedStatement prepare(String sql, Map<String, ?> binds) throws SQLException {
        List<Object> values = new ArrayList<>();
        StringBuilder sb = new StringBuilder();
        int last = 0;
        if (binds != null && !binds.isEmpty()) {
            // Locale.US keeps the upper-casing independent of the default locale. When two keys
            // differ only in case, the later one in iteration order wins.
            Map<String, Object> upper = new LinkedHashMap<>();
            for (Map.Entry<String, ?> e : binds.entrySet()) {
                upper.put(e.getKey().toUpperCase(Locale.US), e.getValue());
            }
            for (int[] b : scanBinds(sql)) {
                String name = bindName(sql, b).toUpperCase(Locale.US);
                // Only names found in the map become "?", and others stay in the text as :NAME. A
                // repeated name adds its value again: ":A + :a" with {a=1} gives "? + ?" with
                // values [1, 1].
                if (upper.containsKey(name)) {
                    sb.append(sql, last, b[0]).append('?');
                    last = b[1];
                    values.add(upper.get(name));
                }
            }
        }
        // With no map, the whole text is appended unchanged.
        sb.append(sql.substring(last));
        String text = sb.toString();
        PreparedStatement ps = isCall(text) ? conn().prepareCall(text) : conn().prepareStatement(text);
        try {
            for (int i = 0; i < values.size(); i++) {
                setValue(ps, i + 1, values.get(i));
            }
            return ps;
        } catch (SQLException e) {
            closeQuietly(ps);
            throw e;
        }
    }

    private static boolean isCall(String sql) {
        String s = sql.trim().toUpperCase(Locale.US);
        return s.startsWith("BEGIN") || s.startsWith("DECLARE") || s.startsWith("CALL") || s.startsWith("{"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    private static void setValue(PreparedStatement ps, int idx, Object value) throws SQLException {
        // The "(null)" text from a bind prompt is bound as SQL NULL, typed VARCHAR.
        if (value == null || NULL_VALUE.equals(value)) {
            ps.setNull(idx, Types.VARCHAR);
        } else {
            ps.setObject(idx, value);
        }
    }

    private static ResultSet query(PreparedStatement ps) throws SQLException {
        ResultSet rs = ps.executeQuery();
        try {
            // This lets callers of executeQuery close only the result set.
            ps.closeOnCompletion();
        } catch (SQLException | UnsupportedOperationException ignore) {
            // the statement then stays open until the connection closes
        }
        return rs;
    }

    private String firstValue(ResultSet rs) {
        if (rs == null) {
            return null;
        }
        try {
            // Only the first row is read. Any further rows are discarded when the result set
            // closes.
            return rs.next() ? rs.getString(1) : null;
        } catch (SQLException e) {
            record(e, "fetch"); //$NON-NLS-1$
            return null;
        } finally {
            closeResultSet(rs);
        }
    }

    private static void closeQuietly(Statement s) {
        if (s != null) {
            try {
                s.close();
            } catch (SQLException ignore) {
                // nothing to do
            }
        }
    }

    // ----------------------------------------------------------------- static helpers

    /** Closes the result set and its statement, ignoring errors; null is allowed. */
    public static void closeResultSet(ResultSet rs) {
        if (rs == null) {
            return;
        }
        Statement s = null;
        try {
            // Fetched before rs.close(), because a closed result set may not hand out its
            // statement.
            s = rs.getStatement();
        } catch (SQLException ignore) {
            // closed already
        }
        try {
            rs.close();
        } catch (SQLException ignore) {
            // nothing to do
        }
        // The statement is closed as well, because executeQuery leaves its statement to the result
        // set.
        closeQuietly(s);
    }

    /**
     * Names of the {@code :NAME} binds in the text, in order of appearance, without the colon.
     * Literals, comments and quoted identifiers are skipped, as are {@code :=} and {@code ::}.
     *
     * @param unique {@code true} to list each name once (first spelling, compared ignoring case)
     */
    public static List<String> getBindNames(String sql, boolean unique) {
        List<String> names = new ArrayList<>();
        if (sql == null) {
            return names;
        }
        Set<String> seen = new LinkedHashSet<>();
        for (int[] b : scanBinds(sql)) {
            String name = bindName(sql, b);
            // Names are compared upper-cased, but the first spelling is kept: ":a, :A, :b" gives
            // [a, b].
            if (!unique || seen.add(name.toUpperCase(Locale.US))) {
                names.add(name);
            }
        }
        return names;
    }

    /**
     * Names of user-defined variables ({@code @name}) in a call, as MySQL uses them for OUT
     * parameters, without the {@code @}.
     */
    public static List<String> getOutParameterNames(String sql) {
        List<String> names = new ArrayList<>();
        if (sql == null) {
            return names;
        }
        int n = sql.length();
        int i = 0;
        while (i < n) {
            int skip = skipQuoted(sql, i);
            if (skip != i) {
                i = skip;
                continue;
            }
            char c = sql.charAt(i);
            // The character before must not be '@' and the next must start a name, so "@@version"
            // and "@1" yield nothing.
            if (c == '@' && i + 1 < n && (i == 0 || sql.charAt(i - 1) != '@')
                    && (Character.isLetter(sql.charAt(i + 1)) || sql.charAt(i + 1) == '_')) {
                int j = i + 1;
                while (j < n && isIdentPart(sql.charAt(j))) {
                    j++;
                }
                names.add(sql.substring(i + 1, j));
                i = j;
            } else {
                i++;
            }
        }
        return names;
    }

    /**
     * The name as a SQL identifier: kept as it is when it is already quoted or a plain upper-case
     * name, otherwise wrapped in double quotes with inner quotes doubled.
     */
    public static String addDoubleQuote(String name) {
        if (name == null || name.isEmpty()) {
            return name;
        }
        if (name.length() > 1 && name.startsWith("\"") && name.endsWith("\"")) { //$NON-NLS-1$ //$NON-NLS-2$
            return name;
        }
        if (PLAIN_NAME.matcher(name).matches()) {
            return name;
        }
        // Example: emp becomes "emp", and my"tab becomes "my""tab".
        return '"' + name.replace("\"", "\"\"") + '"'; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /**
     * The name as a LIKE pattern that matches only itself: the search escape (as the driver's
     * getSearchStringEscape returns it), '_' and '%' are each prefixed with the escape. Unchanged
     * when the name is null or the driver has no escape.
     */
    public static String likeLiteral(String name, String esc) {
        if (name == null || esc == null || esc.isEmpty()) {
            return name;
        }
        // The escape is doubled first; otherwise the escapes added before '_' and '%' would be
        // doubled too. With "\": "A_B%" becomes "A\_B\%".
        return name.replace(esc, esc + esc).replace("_", esc + "_").replace("%", esc + "%"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$
    }

    /** True when the connection is open and answers a trivial query. */
    public static boolean isOracleConnectionAlive(Connection conn) {
        if (conn == null) {
            return false;
        }
        try {
            if (conn.isClosed()) {
                return false;
            }
            // The query uses DUAL, so on a database without that table it fails and the result is
            // false.
            try (Statement s = conn.createStatement(); ResultSet rs = s.executeQuery("select 1 from dual")) { //$NON-NLS-1$
                return rs.next();
            }
        } catch (SQLException e) {
            return false;
        }
    }

    // ----------------------------------------------------------------- bind scanning

    private static String bindName(String sql, int[] b) {
        String name = sql.substring(b[0] + 1, b[1]);
        // :"x y" gives the name x y without its quotes and with its case kept.
        if (name.startsWith("\"") && name.endsWith("\"") && name.length() > 1) { //$NON-NLS-1$ //$NON-NLS-2$
            name = name.substring(1, name.length() - 1);
        }
        return name;
    }

    private static String replaceBinds(String sql, List<int[]> marks) {
        StringBuilder sb = new StringBuilder();
        int last = 0;
        for (int[] b : marks) {
            sb.append(sql, last, b[0]).append('?');
            last = b[1];
        }
        sb.append(sql.substring(last));
        return sb.toString();
    }

    private static boolean isIdentPart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
    }

    /** Start (the colon) and end (exclusive) of each bind. */
    private static List<int[]> scanBinds(String sql) {
        List<int[]> marks = new ArrayList<>();
        int n = sql.length();
        int i = 0;
        while (i < n) {
            int skip = skipQuoted(sql, i);
            if (skip != i) {
                i = skip;
                continue;
            }
            char c = sql.charAt(i);
            if (c == ':' && i + 1 < n) {
                char prev = i > 0 ? sql.charAt(i - 1) : ' ';
                char next = sql.charAt(i + 1);
                // A "::" cast and ":=" are not binds, and skipping two characters passes both. The
                // prev check catches a colon that follows another.
                if (prev == ':' || next == ':' || next == '=') {
                    i += 2;
                    continue;
                }
                int j = i + 1;
                // A quoted bind runs to the next double quote. With none, the colon is left as
                // plain text.
                if (next == '"') {
                    int close = sql.indexOf('"', j + 1);
                    if (close > 0) {
                        marks.add(new int[] { i, close + 1 });
                        i = close + 1;
                        continue;
                    }
                } else if (Character.isLetterOrDigit(next) || next == '_') {
                    while (j < n && isIdentPart(sql.charAt(j))) {
                        j++;
                    }
                    marks.add(new int[] { i, j });
                    i = j;
                    continue;
                }
            }
            i++;
        }
        return marks;
    }

    /**
     * When a literal, quoted identifier or comment starts at {@code i}, the index just past it;
     * otherwise {@code i}.
     */
    private static int skipQuoted(String sql, int i) {
        int n = sql.length();
        char c = sql.charAt(i);
        if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
            // A line comment ends after its newline. This comment, a block comment or a literal
            // left open runs to the end of the text, so no binds are found after it.
            int e = sql.indexOf('\n', i);
            return e < 0 ? n : e + 1;
        }
        if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
            int e = sql.indexOf("*/", i + 2); //$NON-NLS-1$
            return e < 0 ? n : e + 2;
        }
        // Alternative quoting starts only where q is not the tail of a longer name, so "freq'" is
        // not one.
        if ((c == 'q' || c == 'Q') && i + 2 < n && sql.charAt(i + 1) == '\''
                && (i == 0 || !isIdentPart(sql.charAt(i - 1)))) {
            char open = sql.charAt(i + 2);
            char close;
            switch (open) {
                case '[': close = ']'; break;
                case '{': close = '}'; break;
                case '(': close = ')'; break;
                case '<': close = '>'; break;
                default: close = open;
            }
            // The literal ends at the closing delimiter followed by a quote, so q'[it's]' may hold
            // single quotes. Bracket openers close with their pair, and any other character closes
            // with itself.
            int e = sql.indexOf(close + "'", i + 3); //$NON-NLS-1$
            return e < 0 ? n : e + 2;
        }
        if (c == '\'') {
            int j = i + 1;
            while (j < n) {
                if (sql.charAt(j) == '\'') {
                    // Two quotes in a row are an escaped quote inside the literal.
                    if (j + 1 < n && sql.charAt(j + 1) == '\'') {
                        j += 2;
                        continue;
                    }
                    return j + 1;
                }
                j++;
            }
            return n;
        }
        if (c == '"') {
            int e = sql.indexOf('"', i + 1);
            return e < 0 ? n : e + 1;
        }
        return i;
    }
}
