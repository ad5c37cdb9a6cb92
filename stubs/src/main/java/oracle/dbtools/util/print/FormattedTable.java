// Stand-in for the maker's laid-out text table (oracle.dbtools.util.print.FormattedTable).
package oracle.dbtools.util.print;

import java.util.Collections;
import java.util.List;

/**
 * A table laid out by {@link TerminalTableFormatter}: the width of each column and, for each
 * row, the lines of each cell wrapped to its column's width.
 */
public final class FormattedTable {
    private final int[] columnWidths;
    private final List<List<List<String>>> rows;

    FormattedTable(int[] columnWidths, List<List<List<String>>> rows) {
        this.columnWidths = columnWidths.clone();
        this.rows = Collections.unmodifiableList(rows);
    }

    public int getColumnCount() {
        return columnWidths.length;
    }

    public int getColumnWidth(int column) {
        return columnWidths[column];
    }

    public int getRowCount() {
        return rows.size();
    }

    /** The wrapped lines of each cell of the row. */
    public List<List<String>> getRow(int row) {
        return rows.get(row);
    }
}
