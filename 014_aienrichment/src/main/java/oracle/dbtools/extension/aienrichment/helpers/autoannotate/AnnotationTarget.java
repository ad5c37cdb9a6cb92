package oracle.dbtools.extension.aienrichment.helpers.autoannotate;

import java.util.Objects;
import java.util.regex.Pattern;

/**
 * A table or a column that auto-annotate asks the model to describe. The name is the plain
 * dictionary spelling ("EMP", "EMP.ENAME"); the identifier name is the form SQL accepts, each part
 * double-quoted unless it is a plain upper-case identifier ("EMP.ENAME", "\"emp\".\"Name\"").
 */
public final class AnnotationTarget {
    public static final String TABLE = "TABLE";
    public static final String COLUMN = "COLUMN";

    private static final Pattern PLAIN_IDENTIFIER = Pattern.compile("[A-Z][A-Z0-9_$#]*");

    private final String type;
    private final String tableName;
    private final String columnName;

    private AnnotationTarget(String type, String tableName, String columnName) {
        this.type = type;
        this.tableName = Objects.requireNonNull(tableName, "tableName");
        this.columnName = columnName;
    }

    public static AnnotationTarget table(String tableName) {
        return new AnnotationTarget(TABLE, tableName, null);
    }

    public static AnnotationTarget column(String tableName, String columnName) {
        return new AnnotationTarget(COLUMN, tableName, Objects.requireNonNull(columnName, "columnName"));
    }

    /** TABLE or COLUMN. */
    public String getType() {
        return type;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    /** "TABLE" or "TABLE.COLUMN", as the dictionary spells them. */
    public String getName() {
        return columnName == null ? tableName : tableName + "." + columnName;
    }

    /** The name as a SQL identifier: parts quoted unless plain upper-case identifiers. */
    public String getIdentifierName() {
        return columnName == null ? identifier(tableName) : identifier(tableName) + "." + identifier(columnName);
    }

    private static String identifier(String part) {
        if (PLAIN_IDENTIFIER.matcher(part).matches()) {
            return part;
        }
        return "\"" + part.replace("\"", "\"\"") + "\"";
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof AnnotationTarget t && type.equals(t.type) && tableName.equals(t.tableName)
                && Objects.equals(columnName, t.columnName);
    }

    @Override
    public int hashCode() {
        return Objects.hash(type, tableName, columnName);
    }

    @Override
    public String toString() {
        return type + " " + getName();
    }
}
