// Stand-in for the parser library's grammar rule.
package oracle.dbtools.parser;

import java.util.Arrays;

/** A grammar rule: head ::= rhs[0] rhs[1] ... ; quoted symbols are keywords or operators. */
public class RuleTuple implements Comparable<RuleTuple> {
    public final String head;
    public final String[] rhs;

    public RuleTuple(String head, String[] rhs) {
        this.head = head;
        this.rhs = rhs;
    }

    @Override
    public int compareTo(RuleTuple o) {
        int c = head.compareTo(o.head);
        return c != 0 ? c : Arrays.compare(rhs, o.rhs);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof RuleTuple && compareTo((RuleTuple) o) == 0;
    }

    @Override
    public int hashCode() {
        return head.hashCode() * 31 + Arrays.hashCode(rhs);
    }

    @Override
    public String toString() {
        return head + ": " + String.join(" ", rhs) + ";";
    }
}
