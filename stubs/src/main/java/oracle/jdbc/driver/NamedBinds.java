// Stand-in for the maker's JDBC driver SQL preprocessing: ":name" and ":1" bind placeholders are
// turned into "?" (H2 only knows positional binds) and their names kept in order.
package oracle.jdbc.driver;

import java.util.List;

/**
 * Unlike the real driver, which sends named binds to the server, this turns each one into '?' and
 * records the upper-cased names by position, with null for each plain '?'.
 */
final class NamedBinds {

    private NamedBinds() {
    }

    static String rewrite(String sql, List<String> names) {
        StringBuilder out = new StringBuilder(sql.length());
        int n = sql.length();
        int i = 0;
        while (i < n) {
            char c = sql.charAt(i);
            if (c == '\'' || c == '"') {
                int end = sql.indexOf(c, i + 1);
                while (end > 0 && end + 1 < n && sql.charAt(end + 1) == c) {
                    end = sql.indexOf(c, end + 2);
                }
                end = end < 0 ? n : end + 1;
                out.append(sql, i, end);
                i = end;
            } else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                int end = sql.indexOf('\n', i);
                end = end < 0 ? n : end;
                out.append(sql, i, end);
                i = end;
            } else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
                int end = sql.indexOf("*/", i + 2);
                end = end < 0 ? n : end + 2;
                out.append(sql, i, end);
                i = end;
            } else if (c == ':' && i + 1 < n && (Character.isLetterOrDigit(sql.charAt(i + 1)) || sql.charAt(i + 1) == '_')
                    && (i == 0 || sql.charAt(i - 1) != ':')) {
                int end = i + 1;
                while (end < n && (Character.isLetterOrDigit(sql.charAt(end)) || sql.charAt(end) == '_'
                        || sql.charAt(end) == '$' || sql.charAt(end) == '#')) {
                    end++;
                }
                names.add(sql.substring(i + 1, end).toUpperCase());
                out.append('?');
                i = end;
            } else {
                if (c == '?') {
                    names.add(null);
                }
                out.append(c);
                i++;
            }
        }
        return out.toString();
    }
}
