// Stand-in for the maker's bind finder (oracle.dbtools.raptor.query.Parser).
package oracle.dbtools.raptor.query;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

/**
 * Finds the bind variables in SQL or PL/SQL text: {@code :name}, {@code :"Name"} and
 * {@code :1}, outside string literals (including q'[...]' quoting), quoted identifiers and
 * comments; {@code :=} and {@code ::} are not binds. For host commands it finds {@code ${name}}.
 */
public final class Parser {
    private static final Parser INSTANCE = new Parser();

    private Parser() {
    }

    public static Parser getInstance() {
        return INSTANCE;
    }

    /**
     * The binds in text order, with their offsets. With {@code allOccurrences} every use is
     * listed; without, each name (case-insensitive) once.
     */
    public List<Bind> getBinds(String sql, boolean allOccurrences) {
        List<Bind> out = new ArrayList<>();
        if (sql == null) {
            return out;
        }
        Set<String> seen = new LinkedHashSet<>();
        int n = sql.length();
        int i = 0;
        while (i < n) {
            char c = sql.charAt(i);
            if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                int nl = sql.indexOf('\n', i);
                i = nl < 0 ? n : nl + 1;
            } else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
                int close = sql.indexOf("*/", i + 2);
                i = close < 0 ? n : close + 2;
            } else if ((c == 'q' || c == 'Q') && i + 2 < n && sql.charAt(i + 1) == '\''
                    && (i == 0 || !isIdentChar(sql.charAt(i - 1)))) {
                char open = sql.charAt(i + 2);
                char close = closing(open);
                int endQ = sql.indexOf(close + "'", i + 3);
                i = endQ < 0 ? n : endQ + 2;
            } else if (c == '\'') {
                i = skipQuoted(sql, i, '\'');
            } else if (c == '"') {
                i = skipQuoted(sql, i, '"');
            } else if (c == ':') {
                if (i + 1 < n && (sql.charAt(i + 1) == '=' || sql.charAt(i + 1) == ':')) {
                    i += 2;
                    continue;
                }
                if (i > 0 && sql.charAt(i - 1) == ':') {
                    i++;
                    continue;
                }
                int start = i;
                int j = i + 1;
                String name = null;
                if (j < n && sql.charAt(j) == '"') {
                    int close = sql.indexOf('"', j + 1);
                    if (close > j + 1) {
                        name = sql.substring(j + 1, close);
                        j = close + 1;
                    }
                } else {
                    while (j < n && isIdentChar(sql.charAt(j))) {
                        j++;
                    }
                    if (j > i + 1) {
                        name = sql.substring(i + 1, j);
                    }
                }
                if (name != null) {
                    String key = name.toUpperCase(Locale.ROOT);
                    if (allOccurrences || seen.add(key)) {
                        out.add(new Bind(name, start, j));
                    }
                    i = j;
                } else {
                    i++;
                }
            } else {
                i++;
            }
        }
        return out;
    }

    /** The ${name} binds of a host command, in text order (each name once unless asked). */
    public List<Bind> getHostBinds(String command, boolean allOccurrences) {
        List<Bind> out = new ArrayList<>();
        if (command == null) {
            return out;
        }
        Set<String> seen = new LinkedHashSet<>();
        int i = command.indexOf("${");
        while (i >= 0) {
            int close = command.indexOf('}', i + 2);
            if (close < 0) {
                break;
            }
            String name = command.substring(i + 2, close).trim();
            if (!name.isEmpty() && (allOccurrences || seen.add(name.toUpperCase(Locale.ROOT)))) {
                Bind b = new Bind(name, i, close + 1);
                b.setTooltip(name);
                b.setHostBind(true);
                out.add(b);
            }
            i = command.indexOf("${", close + 1);
        }
        return out;
    }

    private static boolean isIdentChar(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
    }

    private static char closing(char open) {
        switch (open) {
        case '[': return ']';
        case '{': return '}';
        case '(': return ')';
        case '<': return '>';
        default: return open;
        }
    }

    private static int skipQuoted(String s, int i, char quote) {
        int j = i + 1;
        while (j < s.length()) {
            if (s.charAt(j) == quote) {
                if (j + 1 < s.length() && s.charAt(j + 1) == quote) {
                    j += 2;
                    continue;
                }
                return j + 1;
            }
            j++;
        }
        return s.length();
    }
}
