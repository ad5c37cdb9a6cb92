package oracle.dbtools.data.model;

import java.util.ArrayList;
import java.util.List;

/**
 * A table a load goes to: its name and its columns in table order.
 */
public class Table {
    private String schemaName;
    private String tablename;
    /**
     * Kept in the order columns were added; addColumn does not check for duplicate names.
     */
    private final List<Column> columns = new ArrayList<>();

    public Table() {
    }

    public Table(String schemaName, String tablename) {
        this.schemaName = schemaName;
        this.tablename = tablename;
    }

    public String getTablename() {
        return tablename;
    }

    public void setTablename(String tablename) {
        this.tablename = tablename;
    }

    public String getSchemaName() {
        return schemaName;
    }

    public void setSchemaName(String schemaName) {
        this.schemaName = schemaName;
    }

    public void addColumn(Column column) {
        columns.add(column);
    }

    /** The columns in table order (the list itself, not a copy). */
    public List<Column> getColumns() {
        return columns;
    }

    public int getColumnCount() {
        return columns.size();
    }

    /** The column at that position (0-based), or null. */
    public Column getColumnByIndex(int index) {
        // An index out of range, negative included, gives null rather than an exception.
        return index >= 0 && index < columns.size() ? columns.get(index) : null;
    }

    /** The column with exactly that name, or null. */
    public Column getColumnByName(String name) {
        if (name == null) {
            return null;
        }
        // Exact, case-sensitive match; with duplicate names the first one added wins.
        for (Column c : columns) {
            if (name.equals(c.getName())) {
                return c;
            }
        }
        return null;
    }
}
