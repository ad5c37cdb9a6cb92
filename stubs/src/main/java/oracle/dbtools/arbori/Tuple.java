// Stand-in for the rule engine's tuple of a materialized predicate.
package oracle.dbtools.arbori;

import java.util.Arrays;

import oracle.dbtools.parser.ParseNode;

/** One row of a {@link MaterializedPredicate}: a parse node per attribute. */
public class Tuple implements Comparable<Tuple> {
    public final ParseNode[] values;

    public Tuple(ParseNode[] values) {
        this.values = values;
    }

    public ParseNode get(int i) {
        return values[i];
    }

    @Override
    public int compareTo(Tuple o) {
        for (int i = 0; i < Math.min(values.length, o.values.length); i++) {
            int c = compare(values[i], o.values[i]);
            if (c != 0) {
                return c;
            }
        }
        return Integer.compare(values.length, o.values.length);
    }

    private static int compare(ParseNode a, ParseNode b) {
        if (a == b) {
            return 0;
        }
        if (a == null || b == null) {
            return a == null ? -1 : 1;
        }
        int c = a.compareTo(b);
        return c != 0 ? c : Integer.compare(System.identityHashCode(a), System.identityHashCode(b));
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Tuple && compareTo((Tuple) o) == 0;
    }

    @Override
    public int hashCode() {
        return Arrays.hashCode(values);
    }

    @Override
    public String toString() {
        return Arrays.toString(values);
    }
}
