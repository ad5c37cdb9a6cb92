package oracle.dbtools.extension.project.diff.dml;

import java.sql.SQLException;
import java.util.Map;
import java.util.TreeMap;

/**
 * Turns the difference between two versions of a table's rows into DML: rows of the first table
 * whose key the second lacks become DELETEs, rows only the second has become INSERTs, and rows
 * present in both with different values become UPDATEs. Rows are matched by their full key.
 * Per-table counts (keyed by bare table name) are kept in static maps until resetCounters.
 */
public class DmlTableDiff {

    /**
     * These maps are shared by every diff until resetCounters; only count and resetCounters change
     * them under the class lock.
     */
    public static Map<String, Integer> ins = new TreeMap<>();
    public static Map<String, Integer> upd = new TreeMap<>();
    public static Map<String, Integer> del = new TreeMap<>();
    /** duplicate rows seen while loading tables, keyed by full table name */
    public static Map<String, Integer> dup = new TreeMap<>();

    private DmlTableDiff() {
    }

    public static synchronized void resetCounters() {
        ins.clear();
        upd.clear();
        del.clear();
        dup.clear();
    }

    /**
     * A zero count adds nothing, so a table with no changes gets no entry. Counts add up across
     * calls. They are keyed by Table.getName of the full name, so e.g. 2 then 3 insertions for one
     * name leave 5.
     */
    private static synchronized void count(Map<String, Integer> counter, Table table, int cnt) {
        if (cnt == 0) {
            return;
        }
        String name = Table.getName(table.fullTableName);
        Integer old = counter.get(name);
        counter.put(name, (old == null ? 0 : old) + cnt);
    }

    /**
     * DELETE statements for the rows of t1 that t2 does not have.
     */
    public static String deletions(Table t1, Table t2) {
        StringBuilder ret = new StringBuilder();
        int cnt = 0;
        // Rows whose key t2 also holds are skipped here; updates compares them.
        for (Map.Entry<ProjectedTuple, Tuple> e : t1.fullKey2row.entrySet()) {
            if (t2.fullKey2row.containsKey(e.getKey())) {
                continue;
            }
            ret.append("delete from ").append(t1.fullTableName).append("\nwhere ")
               .append(e.getValue().pkValue().condition()).append(";\n\n");
            cnt++;
        }
        // Deletions are counted under t1's name and insertions under t2's, which is the same bare
        // name when both sides hold one table.
        count(del, t1, cnt);
        return ret.toString();
    }

    /**
     * INSERT statements for the rows of t2 that t1 does not have.
     */
    public static String insertions(Table t1, Table t2) throws SQLException {
        StringBuilder ret = new StringBuilder();
        int cnt = 0;
        // Built once from t2's header in the order headerPos2Name yields, so every INSERT lists
        // the same columns.
        String columns = String.join(",", t2.headerPos2Name.values());
        for (Map.Entry<ProjectedTuple, Tuple> e : t2.fullKey2row.entrySet()) {
            if (t1.fullKey2row.containsKey(e.getKey())) {
                continue;
            }
            ret.append("insert into ").append(t2.fullTableName).append(" (").append(columns).append(")\nvalues (")
               .append(e.getValue().insertValues(t1)).append(");\n\n");
            cnt++;
        }
        count(ins, t2, cnt);
        return ret.toString();
    }

    /**
     * UPDATE statements for the rows present in both tables whose values differ.
     */
    public static String updates(Table t1, Table t2) {
        StringBuilder ret = new StringBuilder();
        int cnt = 0;
        for (Map.Entry<ProjectedTuple, Tuple> e : t1.fullKey2row.entrySet()) {
            Tuple after = t2.fullKey2row.get(e.getKey());
            if (after == null) {
                continue;
            }
            // An empty statement means no value differs; such a row is neither written nor
            // counted.
            String stmt = new Update(e.getValue(), after).toString();
            if (!stmt.isEmpty()) {
                ret.append(stmt);
                cnt++;
            }
        }
        count(upd, t1, cnt);
        return ret.toString();
    }
}
