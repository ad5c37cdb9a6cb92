/*
 * Holds the counts and lists that describe one auto-annotate run as an immutable value. Both lists
 * are copied when the object is built, so later changes to the caller's lists never show through
 * the getters.
 */
package oracle.dbtools.extension.aienrichment.helpers.autoannotate;

import java.util.Collections;
import java.util.List;

public final class AutoAnnotateSummary {

    private final int tableCount;
    private final int columnCount;
    private final int addedCount;
    private final int skippedCount;
    private final int failedCount;
    /**
     * Never null: a null constructor argument becomes an empty list.
     */
    private final List<String> affectedTables;
    private final List<String> errors;

    public AutoAnnotateSummary(int tableCount, int columnCount, int addedCount, int skippedCount, int failedCount, List<String> affectedTables, List<String> errors) {
        this.tableCount = tableCount;
        this.columnCount = columnCount;
        this.addedCount = addedCount;
        this.skippedCount = skippedCount;
        this.failedCount = failedCount;
        this.affectedTables = immutableCopy(affectedTables);
        this.errors = immutableCopy(errors);
    }

    public int getTableCount() {
        return tableCount;
    }

    public int getColumnCount() {
        return columnCount;
    }

    public int getAddedCount() {
        return addedCount;
    }

    public int getSkippedCount() {
        return skippedCount;
    }

    public int getFailedCount() {
        return failedCount;
    }

    public List<String> getAffectedTables() {
        return affectedTables;
    }

    public List<String> getErrors() {
        return errors;
    }

    /**
     * Returns an unmodifiable copy. List.copyOf throws NullPointerException if any element is
     * null, so callers must not pass lists holding null entries.
     */
    private static <T> List<T> immutableCopy(List<T> values) {
        return (null == values) ? Collections.<T>emptyList() : List.copyOf(values);
    }
}
