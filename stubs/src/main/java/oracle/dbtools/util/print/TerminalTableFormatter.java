// Stand-in for the maker's terminal table printer (oracle.dbtools.util.print.TerminalTableFormatter).
package oracle.dbtools.util.print;

import java.util.ArrayList;
import java.util.List;

/**
 * Lays out rows of text as a table for a terminal. The first row is the header: with a bordered
 * theme it is set off from the data by a line. Cells may hold several lines and ANSI escapes
 * (which take no width). When fitting is asked for and the table is wider than the terminal, the
 * widest columns are narrowed and their cells word-wrapped.
 */
public class TerminalTableFormatter {
    private static final int MIN_COLUMN_WIDTH = 4;
    private static final String EMPTY_THEME_GAP = "  ";

    private final List<List<String>> rows;
    private final PrintTheme theme;
    private final boolean fitToWidth;
    private final int width;

    /**
     * @param rows the header row and then the data rows; null cells print as empty
     * @param theme the borders to draw (the default theme when null)
     * @param fitToWidth whether to narrow the table to the terminal width
     * @param width the terminal width; 0 or less means unlimited
     */
    public TerminalTableFormatter(List<List<String>> rows, PrintTheme theme, boolean fitToWidth, int width) {
        this.rows = rows == null ? new ArrayList<>() : rows;
        this.theme = theme == null ? PrintTheme.getDefault() : theme;
        this.fitToWidth = fitToWidth;
        this.width = width;
    }

    /** Computes the column widths and wraps the cells. */
    public FormattedTable format() {
        int columns = 0;
        for (List<String> row : rows) {
            columns = Math.max(columns, row == null ? 0 : row.size());
        }
        int[] widths = new int[columns];
        for (List<String> row : rows) {
            for (int c = 0; row != null && c < row.size(); c++) {
                for (String line : lines(row.get(c))) {
                    widths[c] = Math.max(widths[c], AnsiUtils.visibleLength(line));
                }
            }
        }
        if (fitToWidth && width > 0 && columns > 0) {
            int overhead = theme.hasBorders() ? 3 * columns + 1 : EMPTY_THEME_GAP.length() * (columns - 1);
            int available = width - overhead;
            while (sum(widths) > available) {
                int widest = 0;
                for (int c = 1; c < columns; c++) {
                    if (widths[c] > widths[widest]) {
                        widest = c;
                    }
                }
                if (widths[widest] <= MIN_COLUMN_WIDTH) {
                    break;
                }
                widths[widest]--;
            }
        }
        List<List<List<String>>> laidOut = new ArrayList<>();
        for (List<String> row : rows) {
            List<List<String>> cells = new ArrayList<>();
            for (int c = 0; c < columns; c++) {
                String cell = row != null && c < row.size() ? row.get(c) : null;
                cells.add(wrap(cell, widths[c]));
            }
            laidOut.add(cells);
        }
        return new FormattedTable(widths, laidOut);
    }

    /** The table as text, lines ending in new lines except the last. */
    public String renderToString(FormattedTable table) {
        StringBuilder sb = new StringBuilder();
        int n = table.getColumnCount();
        if (n == 0) {
            return "";
        }
        boolean borders = theme.hasBorders();
        if (borders) {
            rule(sb, table, 0);
        }
        for (int r = 0; r < table.getRowCount(); r++) {
            List<List<String>> cells = table.getRow(r);
            int height = 1;
            for (List<String> cell : cells) {
                height = Math.max(height, cell.size());
            }
            for (int line = 0; line < height; line++) {
                StringBuilder out = new StringBuilder();
                if (borders) {
                    out.append(theme.vertical());
                }
                for (int c = 0; c < n; c++) {
                    List<String> cell = cells.get(c);
                    String text = line < cell.size() ? cell.get(line) : "";
                    if (borders) {
                        out.append(' ').append(pad(text, table.getColumnWidth(c))).append(' ').append(theme.vertical());
                    } else {
                        if (c > 0) {
                            out.append(EMPTY_THEME_GAP);
                        }
                        out.append(c == n - 1 ? text : pad(text, table.getColumnWidth(c)));
                    }
                }
                sb.append(borders ? out.toString() : stripTrailing(out.toString())).append('\n');
            }
            if (borders && r == 0 && table.getRowCount() > 1) {
                rule(sb, table, 1);
            }
        }
        if (borders) {
            rule(sb, table, 2);
        }
        sb.setLength(sb.length() - 1);
        return sb.toString();
    }

    private void rule(StringBuilder sb, FormattedTable table, int row) {
        sb.append(theme.joint(row, 0));
        for (int c = 0; c < table.getColumnCount(); c++) {
            for (int i = 0; i < table.getColumnWidth(c) + 2; i++) {
                sb.append(theme.horizontal());
            }
            sb.append(c == table.getColumnCount() - 1 ? theme.joint(row, 2) : theme.joint(row, 1));
        }
        sb.append('\n');
    }

    private static String stripTrailing(String s) {
        int end = s.length();
        while (end > 0 && s.charAt(end - 1) == ' ') {
            end--;
        }
        return s.substring(0, end);
    }

    private static int sum(int[] values) {
        int s = 0;
        for (int v : values) {
            s += v;
        }
        return s;
    }

    private static String[] lines(String cell) {
        if (cell == null || cell.isEmpty()) {
            return new String[] { "" };
        }
        return cell.replace("\r\n", "\n").replace('\t', ' ').split("\n", -1);
    }

    private static String pad(String text, int width) {
        int len = AnsiUtils.visibleLength(text);
        if (len >= width) {
            return text;
        }
        StringBuilder sb = new StringBuilder(text);
        for (int i = len; i < width; i++) {
            sb.append(' ');
        }
        return sb.toString();
    }

    /** Word-wraps each line of the cell to the width, breaking words longer than the width. */
    private static List<String> wrap(String cell, int width) {
        List<String> out = new ArrayList<>();
        for (String line : lines(cell)) {
            if (AnsiUtils.visibleLength(line) <= width || width <= 0) {
                out.add(line);
                continue;
            }
            String rest = AnsiUtils.stripAnsi(line);
            while (rest.length() > width) {
                int cut = rest.lastIndexOf(' ', width);
                if (cut <= 0) {
                    out.add(rest.substring(0, width));
                    rest = rest.substring(width);
                } else {
                    out.add(rest.substring(0, cut));
                    rest = rest.substring(cut + 1);
                }
            }
            out.add(rest);
        }
        return out;
    }
}
