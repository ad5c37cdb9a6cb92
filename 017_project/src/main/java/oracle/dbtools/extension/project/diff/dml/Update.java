/*
 * Builds the SQL UPDATE text for one row from a before tuple and one or two after tuples. The
 * two-argument constructor passes the same after tuple twice. A column is written only when both
 * after values agree and differ from the before value. Primary-key columns and columns on either
 * side of a reference are never written. An empty string means nothing needs updating.
 */
package oracle.dbtools.extension.project.diff.dml;

import java.util.Objects;

public class Update {

    Tuple before;
    Tuple after1, after2;

    public Update (Tuple before, Tuple after) {
        this(before, after, after);
    }

    public Update(Tuple t1, Tuple t2a, Tuple t2b) {
        before = t1;
        after1 = t2a;
        after2 = t2b;
    }

    @Override
    public String toString() {
        // The comparison uses the full rendered values, so identical renderings produce no
        // statement.
        if (before.equals(after1)) return "";
        String ret = "";
        l1:
        for (int c : after1.table.headerPos2Name.keySet()) {
            String col = after1.table.headerPos2Name.get(c);
            if (before.table.pkColumns().contains(col)) continue;
            if (before.table.refOutColumns().contains(col)) continue;
            if (before.table.schema != null) {
                // Any column named in a key that references this table is skipped, and the
                // labelled continue moves on to the next column.
                for (Key value : before.table.schema.refsIn4table(before.table.fullTableName)) {
                    for (String tmp : value.columns) {
                        if (tmp.equals(col)) continue l1;
                    }
                }
            }
            // These per-table exclusions apply only when both after tuples are the same object, as
            // with the two-argument constructor.
            if (after1 == after2) {
                String type = after1.table.headerPos2Type.get(c);
                if ("DATE".equals(type) && after1.table.ignoreDate(col)) continue;
                if ("SEQUENCE#".equals(col)
                        && ("OBJAUTH$".equals(before.table.getName()) || "SYSAUTH$".equals(before.table.getName())))
                    continue;
                if ("TEXTLENGTH".equals(col) && "VIEW$".equals(before.table.getName()))
                    continue;
                if ("SIGNATURE".equals(col)) continue;
                if ("OID$".equals(col) && "OBJ$".equals(before.table.getName())) continue;
            }
            String valAfter1 = after1.stringValue(col);
            String valAfter2 = after2.stringValue(col);
            if (!Objects.equals(valAfter1, valAfter2)) continue;
            if (after1 == after2) {
                String type = after1.table.headerPos2Type.get(c);
                if ("SYS.OBJ$".equals(after1.table.fullTableName) && "SUBNAME".equals(col) && !Tuple
                        .isMeaningfulSubname(valAfter1, type)) continue;
            }
            String valBefore = before.stringValue(col);
            // The reference comparison covers both values being null. A null after value is
            // appended as C=null.
            if ((valBefore == valAfter1) || (valBefore != null && valBefore.equals(valAfter1))) continue;
            ret += "   " + col + "=" + valAfter1 + ",\n";
        }
        if (ret.length()==0) return "";
        // Removes the trailing ",\n" of the last assignment, and the WHERE clause uses the before
        // row's primary-key condition.
        ret = ret.substring(0, ret.length() - 2) + "\n"; //remove last comma
        ret += "where " + before.pkValue().condition() + ";\n\n";
        return "update " + before.table.fullTableName + "\n set\n" + ret;
    }
}
