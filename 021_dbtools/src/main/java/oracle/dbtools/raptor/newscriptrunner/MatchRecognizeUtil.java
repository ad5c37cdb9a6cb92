package oracle.dbtools.raptor.newscriptrunner;

import java.util.Locale;

/**
 * Looks at statements with a MATCH_RECOGNIZE clause, whose PATTERN may hold a '?' (reluctant
 * quantifier) that a driver would read as a parameter marker. Such a '?' is doubled ("??", which a
 * driver with escape processing on reads as a literal '?') and the statement is marked altered so
 * the caller turns escape processing on. Any other statement is left as it is.
 */
public class MatchRecognizeUtil {

    private final String input;
    private final String output;
    private final boolean altered;

    public MatchRecognizeUtil(String sql) {
        this.input = sql;
        // Starts as the input, so a statement that is not touched comes back as the same text and
        // isAltered stays false.
        String out = sql;
        boolean changed = false;
        // A cheap check comes first; only text that names match_recognize is searched.
        if (sql != null && sql.toLowerCase(Locale.US).contains("match_recognize")) {
            // Only the first "pattern" followed by '(' is looked at; any later PATTERN clause
            // stays unchanged.
            int p = indexOfPattern(sql);
            if (p >= 0) {
                int open = sql.indexOf('(', p);
                int close = open < 0 ? -1 : matching(sql, open);
                // An unbalanced PATTERN parenthesis leaves the statement unchanged.
                if (open >= 0 && close > open) {
                    String pattern = sql.substring(open, close + 1);
                    if (pattern.indexOf('?') >= 0) {
                        // Every '?' inside the parentheses is doubled, e.g. PATTERN (A B+? C)
                        // becomes PATTERN (A B+?? C).
                        String fixed = pattern.replace("?", "??");
                        out = sql.substring(0, open) + fixed + sql.substring(close + 1);
                        changed = true;
                    }
                }
            }
        }
        this.output = out;
        this.altered = changed;
    }

    private static int indexOfPattern(String sql) {
        String lower = sql.toLowerCase(Locale.US);
        int i = lower.indexOf("pattern");
        while (i >= 0) {
            int j = i + "pattern".length();
            while (j < lower.length() && Character.isWhitespace(lower.charAt(j))) {
                j++;
            }
            if (j < lower.length() && lower.charAt(j) == '(') {
                return i;
            }
            i = lower.indexOf("pattern", i + 1);
        }
        return -1;
    }

    private static int matching(String s, int open) {
        int depth = 0;
        for (int i = open; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '(') {
                depth++;
            } else if (c == ')') {
                depth--;
                if (depth == 0) {
                    return i;
                }
            }
        }
        return -1;
    }

    /** True when the statement text was changed and must run with escape processing on. */
    public boolean isAltered() {
        return altered;
    }

    public String getOutputText() {
        return output;
    }

    public String getInputText() {
        return input;
    }
}
