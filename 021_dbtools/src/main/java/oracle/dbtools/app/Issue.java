package oracle.dbtools.app;

import java.util.Collection;
import java.util.Set;
import java.util.TreeSet;

/**
 * Violation of a coding standard rule.
 * <p>
 * Should fit nicely into the standard IDE problem reporting notion.
 *
 */
public class Issue implements Comparable {

    public int line; // where the problem occurred
    public int col;
    public String ruleNo; // which code style rule (and whether error or warning)
    public String msg; // message

    public Issue(int line, int col, String ruleNo, String msg) {
        this(line, col, ruleNo);
        this.msg = msg;
    }

    public Issue(int line, int col, String ruleNo) {
        this.line = line;
        this.col = col;
        this.ruleNo = ruleNo;
    }

    @Override
    public int compareTo(Object o) {
        Issue cmp = (Issue)o;
        // Plain int subtraction; it can overflow only for extreme line or column values.
        int ret = line - cmp.line;
        if (ret != 0)
            return ret;
        ret = col - cmp.col;
        if (ret != 0)
            return ret;
        // Ties on position fall back to rule number, so two issues at the same spot with the same
        // rule compare equal and a TreeSet keeps only one.
        return ruleNo.compareTo(cmp.ruleNo);
    }

    @Override
    public String toString() {
        String ret = "";
        // Line and column are stored zero-based and shown one-based, e.g. line 0, col 4 prints
        // "(1,5)".
        ret += ("ERR".equals(ruleNo) ? "Error" : "Warning") + " (" + (line+1) + "," + (col+1) + "): " + ruleNo;
        if (msg != null)
            ret += ": " + msg;
        return ret;
    }

    public String toJson() {
        // The message is not escaped, and a null msg is written as the text null inside quotes.
        StringBuilder result = new StringBuilder("{ \"line\": ").append(line).append(", \"col\": ").append(col).append(", \"ruleNo\": \"").append(ruleNo).append("\",").append("\n  \"msg\": \"").append(msg).append("\"");
        return result.append("}").toString();
     }

    /**
     * Retain the first issue type to the exclusion of all subsequent ones.
     *
     * @param input issues
     * @return filtered issues
     */
    public static Set<Issue> filterUnique(Collection<Issue> input) {
        Set<String> ruleNumbers = new TreeSet<>();
        Set<Issue> ret = new TreeSet<>();
        for (Issue candidate : input) {
            if (!ruleNumbers.contains(candidate.ruleNo)) {
                ret.add(candidate);
                ruleNumbers.add(candidate.ruleNo);
            }
        }
        return ret;
    }
}
