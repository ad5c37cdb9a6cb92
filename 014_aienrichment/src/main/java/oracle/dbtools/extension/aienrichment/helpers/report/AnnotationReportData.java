package oracle.dbtools.extension.aienrichment.helpers.report;

import java.util.Collections;
import java.util.List;
import java.util.Map;

/**
 * What the annotation report is made from: the user's tables in order, the columns of each, and
 * every table and column annotation.
 */
public final class AnnotationReportData {
    private final List<String> tableNames;
    private final Map<String, List<String>> columnsByTable;
    private final List<AnnotationReportRow> annotations;

    public AnnotationReportData(List<String> tableNames, Map<String, List<String>> columnsByTable,
            List<AnnotationReportRow> annotations) {
        this.tableNames = tableNames == null ? List.of() : Collections.unmodifiableList(tableNames);
        this.columnsByTable = columnsByTable == null ? Map.of() : Collections.unmodifiableMap(columnsByTable);
        this.annotations = annotations == null ? List.of() : Collections.unmodifiableList(annotations);
    }

    public List<String> getTableNames() {
        return tableNames;
    }

    public Map<String, List<String>> getColumnsByTable() {
        return columnsByTable;
    }

    public List<AnnotationReportRow> getAnnotations() {
        return annotations;
    }
}
