/*
 * Immutable holder for one row of an annotation report. It carries the table and column the row
 * belongs to, plus the annotation's type, name and value. The constructor stores each argument as
 * given, with no checks or defaults, so a null argument stays null in its field.
 */
package oracle.dbtools.extension.aienrichment.helpers.report;

/**
 * Table and column annotation data for one report row.
 */
public final class AnnotationReportRow {

    private final String tableName;
    private final String columnName;
    private final String annotationType;
    private final String annotationName;
    private final String annotationValue;

    public AnnotationReportRow(String tableName, String columnName, String annotationType, String annotationName, String annotationValue) {
        this.tableName = tableName;
        this.columnName = columnName;
        this.annotationType = annotationType;
        this.annotationName = annotationName;
        this.annotationValue = annotationValue;
    }

    public String getTableName() {
        return tableName;
    }

    public String getColumnName() {
        return columnName;
    }

    public String getAnnotationType() {
        return annotationType;
    }

    public String getAnnotationName() {
        return annotationName;
    }

    public String getAnnotationValue() {
        return annotationValue;
    }
}
