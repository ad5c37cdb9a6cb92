package oracle.dbtools.raptor.utils;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Prints a list of rows as a table: the first row is the heading, underlined with dashes; each
 * column is as wide as its widest value; numbers are right-aligned.
 */
public class ListPrinter {

    /** Prints the rows to the context; nothing is printed for an empty list. */
    public void printListofList(ScriptRunnerContext ctx, List<? extends List<?>> rows) {
        String text = format(rows);
        if (!text.isEmpty()) {
            ctx.write(text);
        }
    }

    /** The table as text, each line ending with a newline. */
    public String format(List<? extends List<?>> rows) {
        if (rows == null || rows.isEmpty()) {
            return ""; //$NON-NLS-1$
        }
        int cols = 0;
        List<List<String>> cells = new ArrayList<>();
        for (List<?> row : rows) {
            List<String> r = new ArrayList<>();
            if (row != null) {
                for (Object o : row) {
                    // Null cells print as empty text, and a null row prints as an empty line.
                    r.add(o == null ? "" : o.toString()); //$NON-NLS-1$
                }
            }
            // Rows may differ in length. The table is as wide as the longest row, and appendRow
            // pads short rows with blanks.
            cols = Math.max(cols, r.size());
            cells.add(r);
        }
        int[] widths = new int[cols];
        boolean[] numeric = new boolean[cols];
        for (int c = 0; c < cols; c++) {
            // A heading-only table has no data to test, so all of its columns stay left-aligned.
            numeric[c] = rows.size() > 1;
        }
        for (int i = 0; i < cells.size(); i++) {
            List<String> r = cells.get(i);
            for (int c = 0; c < r.size(); c++) {
                widths[c] = Math.max(widths[c], r.get(c).length());
                // The heading and empty cells do not decide alignment. "-12.5" counts as a number;
                // "+3", "1e3" and "1,000" do not.
                if (i > 0 && !r.get(c).isEmpty() && !r.get(c).matches("-?\\d+(\\.\\d+)?")) { //$NON-NLS-1$
                    numeric[c] = false;
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < cells.size(); i++) {
            // The heading and the dash line are always left-aligned.
            appendRow(sb, cells.get(i), widths, i == 0 ? new boolean[cols] : numeric);
            if (i == 0) {
                List<String> dashes = new ArrayList<>();
                for (int w : widths) {
                    dashes.add("-".repeat(w)); //$NON-NLS-1$
                }
                appendRow(sb, dashes, widths, new boolean[cols]);
            }
        }
        return sb.toString();
    }

    private static void appendRow(StringBuilder sb, List<String> row, int[] widths, boolean[] right) {
        StringBuilder line = new StringBuilder();
        for (int c = 0; c < widths.length; c++) {
            String v = c < row.size() ? row.get(c) : ""; //$NON-NLS-1$
            String fill = " ".repeat(widths[c] - v.length()); //$NON-NLS-1$
            if (c > 0) {
                line.append(' ');
            }
            line.append(right[c] ? fill + v : v + fill);
        }
        // Trailing blanks are stripped, so the last column carries no padding and an all-empty row
        // prints as an empty line.
        sb.append(line.toString().replaceAll("\\s+$", "")).append('\n'); //$NON-NLS-1$ //$NON-NLS-2$
    }
}
