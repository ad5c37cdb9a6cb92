/*
 * Identifies a table together with a set of column names. The columns are sorted in the
 * constructor, and equality, ordering and hashing all use the cached text "TABLE(A,B)". As a
 * result, the same columns given in any order produce equal keys. header returns the columns as a
 * sorted set.
 */
package oracle.dbtools.extension.project.diff.dml;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

public class Key implements Comparable<Key> {
    final String fullTableName;
    final String[] columns;

    public Key(String fullTableName, String[] columns) {
        this.fullTableName = fullTableName;
        this.columns = columns;
        // Sorts the caller's array in place, so the caller sees the new order too.
        Arrays.sort(this.columns);
    }

    /**
     * Built once on first toString and reused by equals, hashCode and compareTo.
     */
    private String serialized = null;

    public String toString() {
        if (serialized != null) {
            return serialized;
        }
        serialized = fullTableName+"(";
        for(int col=0;col<columns.length;col++) {
            if (0<col) {
                serialized += ",";
            }
            serialized +=  columns[col];
        }
        serialized += ")";
        return serialized;
    }

    public boolean equals(Object obj) {
        Key cmp = (Key)obj;
        return compareTo(cmp) == 0;
    }

    @Override
    public int hashCode() {
        return toString().hashCode();
    }

    @Override
    public int compareTo(Key o) {
        return toString().compareTo(o.toString());
    }

    public Set<String> header() {
        Set<String> ret = new TreeSet<String>();
        for(String col: columns) {
            ret.add(col);
        }
        return ret;
    }
}
