package oracle.dbtools.data.loadservice;

import java.util.Locale;

import oracle.dbtools.data.formattors.DataTypeFormatterRegistry;
import oracle.dbtools.data.formattors.ITypeFormattor;
import oracle.dbtools.data.model.Column;

/**
 * The SQL a load runs or writes for one table: DELETE, TRUNCATE, CREATE TABLE and INSERT.
 */
public class LoadSql {

    /** The forms of INSERT statement. */
    public enum INSERT_FORMAT {
        /** With a ? marker per column, for a prepared statement. */
        PREPARE,
        /** Up to and including VALUES, for writing a failed row's values after it. */
        ERROR,
        /** Complete, with the row's values as SQL literals and a closing ";". */
        SCRIPT
    }

    private final String schemaName;
    private final String tableName;
    private final Locale locale;
    private boolean quoted;

    public LoadSql(String schemaName, String tableName, Locale locale) {
        this.schemaName = schemaName;
        this.tableName = tableName;
        this.locale = locale;
    }

    /** With {@code true}, names are written in double quotes (case kept). */
    public void useQuotedNames(boolean useQuoted) {
        this.quoted = useQuoted;
    }

    private String name(String n) {
        if (n == null) {
            return null;
        }
        // A name already starting with a double quote is taken as quoted and kept as it is;
        // otherwise inner quotes are doubled, so a"b becomes "a""b".
        if (!quoted || n.startsWith("\"")) { //$NON-NLS-1$
            return n;
        }
        return '"' + n.replace("\"", "\"\"") + '"'; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /** The table name, qualified by the schema when there is one. */
    public String getQualifiedTableName() {
        // A null or empty schema gives the bare table name; otherwise each part is quoted on its
        // own, as "S"."T" and not "S.T".
        return schemaName == null || schemaName.isEmpty() ? name(tableName) : name(schemaName) + "." + name(tableName); //$NON-NLS-1$
    }

    public String getDeleteStatement() {
        return "DELETE FROM " + getQualifiedTableName(); //$NON-NLS-1$
    }

    public String getTruncateStatement() {
        return "TRUNCATE TABLE " + getQualifiedTableName(); //$NON-NLS-1$
    }

    /** CREATE TABLE with each column as its type's formatter describes it. */
    public String getCreateTableStatement(Column[] cols) {
        StringBuilder sb = new StringBuilder("CREATE TABLE ").append(getQualifiedTableName()).append(" (\n"); //$NON-NLS-1$ //$NON-NLS-2$
        for (int i = 0; i < cols.length; i++) {
            ITypeFormattor f = formattor(cols[i]);
            sb.append("  ").append(f.formatColumn(cols[i])); //$NON-NLS-1$
            // Every column but the last gets a comma; an empty array gives "CREATE TABLE t (\n)".
            sb.append(i < cols.length - 1 ? ",\n" : "\n"); //$NON-NLS-1$ //$NON-NLS-2$
        }
        return sb.append(")").toString(); //$NON-NLS-1$
    }

    private ITypeFormattor formattor(Column col) {
        ITypeFormattor f = DataTypeFormatterRegistry.getInstance().getFormattor(col.getType());
        // A type with no formatter of its own is written with the VARCHAR2 one.
        if (f == null) {
            f = DataTypeFormatterRegistry.getInstance().getFormattor("VARCHAR2"); //$NON-NLS-1$
        }
        // The formatter is given this load's locale before every use.
        f.setLocale(locale);
        return f;
    }

    /**
     * An INSERT for the columns. For SCRIPT the values are taken from {@code row} at each
     * column's source position ({@link Column#getSourceColID()}).
     */
    public String getInsertStatement(Column[] cols, Object[] row, INSERT_FORMAT format) {
        StringBuilder sb = new StringBuilder("INSERT INTO ").append(getQualifiedTableName()).append(" ("); //$NON-NLS-1$ //$NON-NLS-2$
        for (int i = 0; i < cols.length; i++) {
            if (i > 0) {
                sb.append(", "); //$NON-NLS-1$
            }
            sb.append(name(cols[i].getName()));
        }
        // The trailing space stays for ERROR, so a row's values can be appended directly.
        sb.append(") VALUES "); //$NON-NLS-1$
        switch (format) {
            case ERROR:
                return sb.toString();
            case PREPARE:
                sb.append('(');
                for (int i = 0; i < cols.length; i++) {
                    // One marker per column; three columns give (?, ?, ?).
                    sb.append(i > 0 ? ", ?" : "?"); //$NON-NLS-1$ //$NON-NLS-2$
                }
                return sb.append(')').toString();
            case SCRIPT:
            default:
                sb.append('(');
                for (int i = 0; i < cols.length; i++) {
                    if (i > 0) {
                        sb.append(", "); //$NON-NLS-1$
                    }
                    int src = cols[i].getSourceColID();
                    // A null row or a source position outside it gives NULL instead of an
                    // exception.
                    Object v = row != null && src >= 0 && src < row.length ? row[src] : null;
                    // An empty string is written as NULL, the same as a missing value.
                    if (v == null || v.toString().isEmpty()) {
                        sb.append("NULL"); //$NON-NLS-1$
                    } else {
                        sb.append(formattor(cols[i]).formatData(v, cols[i]));
                    }
                }
                return sb.append(");").toString(); //$NON-NLS-1$
        }
    }
}
