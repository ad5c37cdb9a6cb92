package oracle.dbtools.db;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutionException;

import oracle.dbtools.raptor.backgroundTask.IRaptorTaskProgressUpdater;
import oracle.dbtools.raptor.format.DelimitedFormatter;
import oracle.dbtools.raptor.format.FormatRegistry;
import oracle.dbtools.raptor.format.IResultFormatter;
import oracle.dbtools.raptor.format.ResultSetFormatterWrapper;
import oracle.dbtools.raptor.format.ResultsFormatter;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.settings.SettingPath;
import oracle.dbtools.raptor.newscriptrunner.settings.Settings;
import oracle.dbtools.raptor.utils.DataTypesUtil;
import oracle.dbtools.raptor.utils.NLSUtils;

/**
 * Prints a result set as a SQL*Plus style table: a heading line, a line of dashes under each
 * heading, then one line per row, the heading again on each page (SET PAGESIZE, SET HEADING);
 * numbers are right-aligned, everything else left-aligned, and columns are separated by COLSEP
 * (one blank by default).
 */
public class ResultSetFormatter {
    /** Context property that makes SET MAXROWS apply to spooled output only. */
    public static final String MAXROWS_SPOOL_ONLY = "script.runner.maxrows.spoolonly"; //$NON-NLS-1$

    private static final SettingPath HEADING = SettingPath.of("global", "heading"); //$NON-NLS-1$ //$NON-NLS-2$

    private final ScriptRunnerContext ctx;
    private IRaptorTaskProgressUpdater updater;

    public ResultSetFormatter(ScriptRunnerContext ctx) {
        this.ctx = ctx;
    }

    public void setProgressUpdater(IRaptorTaskProgressUpdater updater) {
        this.updater = updater;
    }

    public IRaptorTaskProgressUpdater getProgressUpdater() {
        return updater;
    }

    /**
     * Prints every row, each column as wide as its widest value or heading.
     *
     * @return the number of rows printed
     */
    public int rset2sqlplusShrinkToSize(ResultSet rs, Connection conn, OutputStream out) throws SQLException, IOException {
        return print(rs, conn, out);
    }

    /**
     * Prints the rows of a query's result set to {@code out}; the query text is not printed. When
     * the context's sqlformat property names a registered formatter (csv, json-formatted, ...),
     * that formatter prints them instead.
     *
     * @return the number of rows printed
     */
    public int formatResults(OutputStream out, ResultSet rs, String query) throws SQLException, IOException {
        Object format = ctx == null ? null : ctx.getProperty(ScriptRunnerContext.SQL_FORMAT);
        IResultFormatter formatter = format instanceof String ? FormatRegistry.getFormatter((String) format) : null;
        if (formatter != null && rs != null && out != null) {
            formatter.setScriptContext(ctx);
            // as an export does: encoding, header row and the query's table; DELIMITED takes the
            // delimiter and enclosures SET SQLFORMAT stored after the format name
            formatter.setEncode(StandardCharsets.UTF_8.name());
            if (formatter.isHeaderOptionSupported()) {
                formatter.isHeader(true);
            }
            // Table name of the first column, or null when there are no columns.
            formatter.setTableName(rs.getMetaData().getColumnCount() > 0 ? rs.getMetaData().getTableName(1) : null);
            Object full = ctx.getProperty(ScriptRunnerContext.SQL_FORMAT_FULL);
            // Words 2, 3 and 4 are the delimiter, the left enclosure and the right enclosure.
            // Without a right one the left is used for both, and with neither there is no
            // enclosure.
            if (formatter instanceof DelimitedFormatter && "delimited".equals(format) && full instanceof String[]
                    && ((String[]) full).length > 2) {
                String[] words = (String[]) full;
                String left = words.length > 3 ? words[3] : ""; //$NON-NLS-1$
                formatter.setDelimiter(words[2]);
                ((DelimitedFormatter) formatter).setEnclosures(!left.isEmpty(), left, words.length > 4 ? words[4] : left, true);
            }
            formatter.setOutputStream(out);
            formatter.setDataProvider(new ResultSetFormatterWrapper(rs, 0, null, query));
            return formatter.print();
        }
        Connection conn = null;
        try {
            // A formatter case returns above, so a null rs or out reaches here and print returns
            // 0.
            conn = rs.getStatement() != null ? rs.getStatement().getConnection() : null;
        } catch (SQLException e) {
            // no statement: values are printed without connection settings
        }
        return print(rs, conn, out);
    }

    private int print(ResultSet rs, Connection conn, OutputStream out) throws SQLException, IOException {
        if (rs == null || out == null) {
            return 0;
        }
        ResultSetMetaData md = rs.getMetaData();
        int n = md.getColumnCount();
        String[] heads = new String[n];
        boolean[] right = new boolean[n];
        boolean[] dateCol = new boolean[n];
        int[] widths = new int[n];
        for (int i = 0; i < n; i++) {
            heads[i] = md.getColumnLabel(i + 1);
            right[i] = isNumeric(md.getColumnType(i + 1));
            // drivers hand DATE columns over as timestamps; a timestamp without fractional
            // seconds is a DATE too (TIMESTAMP(0))
            dateCol[i] = "DATE".equalsIgnoreCase(md.getColumnTypeName(i + 1)) //$NON-NLS-1$
                    || md.getColumnType(i + 1) == Types.TIMESTAMP && md.getScale(i + 1) == 0;
            widths[i] = heads[i].length();
        }
        // SET LONG limits how much LOB text is shown; the default applies when it is unset.
        int lobLength = ctx != null && ctx.getProperty("long") instanceof Integer ? (Integer) ctx.getProperty("long") //$NON-NLS-1$ //$NON-NLS-2$
                : DataTypesUtil.DEFAULT_LOB_LENGTH;
        String nullText = ctx != null && ctx.getProperty("null") instanceof String ? (String) ctx.getProperty("null") : ""; //$NON-NLS-1$ //$NON-NLS-2$
        List<String[]> rows = new ArrayList<>();
        while (rs.next()) {
            if (updater != null) {
                try {
                    updater.checkCanProceed();
                } catch (ExecutionException e) {
                    // A cancelled task stops the fetch, and the rows already read are still
                    // printed.
                    break;
                }
            }
            String[] row = new String[n];
            for (int i = 0; i < n; i++) {
                Object v = rs.getObject(i + 1);
                String s = v == null ? nullText
                        : dateCol[i] ? NLSUtils.formatAsDate(conn, v) : DataTypesUtil.stringValue(v, conn, lobLength);
                if (s == null) {
                    s = nullText;
                }
                row[i] = s;
                // A multi-line value is as wide as its longest line. The -1 keeps trailing empty
                // lines.
                for (String line : s.split("\n", -1)) { //$NON-NLS-1$
                    widths[i] = Math.max(widths[i], line.length());
                }
            }
            rows.add(row);
        }
        // With no rows, nothing is printed, not even the heading.
        if (rows.isEmpty()) {
            return 0;
        }
        String colsep = colsep();
        StringBuilder head = new StringBuilder();
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                head.append(colsep);
            }
            // The last column is not padded on the right, so lines end without blanks.
            // Right-aligned values are still padded on the left.
            head.append(pad(heads[i], widths[i], right[i], i == n - 1));
        }
        head.append('\n');
        for (int i = 0; i < n; i++) {
            if (i > 0) {
                head.append(colsep);
            }
            head.append("-".repeat(widths[i])); //$NON-NLS-1$
        }
        head.append('\n');
        // SET PAGESIZE counts the heading's two lines and the rows of a page; 0 or SET HEADING OFF
        // prints no heading, UNLIMITED (-1) one heading
        Object size = ctx == null ? null : ctx.getProperty(ScriptRunnerContext.SETPAGESIZE);
        int pagesize = size instanceof Integer ? (Integer) size : ScriptRunnerContext.PAGESIZE_UNLIMITED_WITH_HEADER;
        Settings settings = ctx == null ? null : ctx.getService(Settings.class);
        boolean heading = pagesize != 0 && (settings == null || !"OFF".equals(settings.getSettingValue(HEADING))); //$NON-NLS-1$
        // Example: PAGESIZE 14 prints the heading every 12 rows, and PAGESIZE 1 or 2 still gives
        // one row per page. UNLIMITED prints one heading.
        int perPage = pagesize > 0 ? Math.max(1, pagesize - 2) : Integer.MAX_VALUE;
        StringBuilder sb = new StringBuilder();
        int r = 0;
        for (String[] row : rows) {
            // r is tested before it is incremented, so the first row gets the heading. A blank
            // line goes before each later heading.
            if (heading && r++ % perPage == 0) {
                sb.append(r > 1 ? "\n" : "").append(head); //$NON-NLS-1$ //$NON-NLS-2$
            }
            for (int i = 0; i < n; i++) {
                if (i > 0) {
                    sb.append(colsep);
                }
                sb.append(pad(row[i], widths[i], right[i], i == n - 1));
            }
            sb.append('\n');
        }
        // Removes every run of blanks before a line end, including inside multi-line values and
        // after an empty last column.
        String text = sb.toString().replaceAll(" +\n", "\n"); //$NON-NLS-1$ //$NON-NLS-2$
        out.write(text.getBytes(StandardCharsets.UTF_8));
        out.flush();
        return rows.size();
    }

    private String colsep() {
        Object c = ctx == null ? null : ctx.getProperty("colsep"); //$NON-NLS-1$
        return c instanceof String ? (String) c : " "; //$NON-NLS-1$
    }

    private static String pad(String s, int width, boolean right, boolean last) {
        // Longer values are never cut; they widen the line.
        if (s.length() >= width) {
            return s;
        }
        String fill = " ".repeat(width - s.length()); //$NON-NLS-1$
        return right ? fill + s : (last ? s : s + fill);
    }

    private static boolean isNumeric(int type) {
        switch (type) {
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.SMALLINT:
            case Types.TINYINT:
            case Types.FLOAT:
            case Types.REAL:
            case Types.DOUBLE:
                return true;
            default:
                return false;
        }
    }

    /**
     * Steps the result set for a formatter that honours SET MAXROWS: the next row while the
     * limit (0 = none) is not reached, or when the limit applies to spooled output only.
     */
    public static boolean replaceNext(long rowNum, int maxRows, ScriptRunnerContext ctx, OutputStream out,
            ResultSet rs, Object unused, ResultsFormatter formatter) throws SQLException {
        // rowNum counts the rows already read. With maxRows 10, the 11th row is not fetched.
        if (maxRows > 0 && rowNum >= maxRows && !maxRowsSpoolOnly(ctx)) {
            return false;
        }
        return rs.next();
    }

    /** True when the context says SET MAXROWS limits spooled output only. */
    public static boolean maxRowsSpoolOnly(ScriptRunnerContext ctx) {
        return ctx != null && Boolean.TRUE.equals(ctx.getProperty(MAXROWS_SPOOL_ONLY));
    }
}
