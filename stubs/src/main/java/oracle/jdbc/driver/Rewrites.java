// Stand-in for the maker's SQL engine where H2 lacks the syntax: the one CONNECT BY shape the project
// jobs run becomes a recursive WITH, and POSIX classes ([:upper:]) in regular expressions Java's \p{Upper}.
package oracle.jdbc.driver;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Rewrites {

    private Rewrites() {
    }

    private static final String NAME = "[A-Za-z_][\\w$#]*";

    /** SELECT columns and LEVEL FROM table START WITH condition CONNECT BY [NOCYCLE] PRIOR a = b. */
    private static final Pattern CONNECT_BY = Pattern.compile("(?is)^\\s*SELECT\\s+(.+?)\\s+FROM\\s+(" + NAME + "(?:\\." + NAME + ")?)"
            + "\\s+START\\s+WITH\\s+(.+?)\\s+CONNECT\\s+BY\\s+(NOCYCLE\\s+)?PRIOR\\s+(" + NAME + ")\\s*=\\s*(" + NAME + ")\\s*;?\\s*$");

    private static final Pattern POSIX = Pattern.compile("\\[:(alpha|digit|alnum|upper|lower|space|punct|xdigit|cntrl|print|graph|blank):\\]");

    static String rewrite(String sql) {
        Matcher m = CONNECT_BY.matcher(sql);
        if (m.matches()) {
            sql = connectBy(m, sql);
        }
        if (sql.toUpperCase(Locale.ROOT).contains("REGEXP_") && sql.contains("[:")) {
            sql = posixClasses(sql);
        }
        return sql;
    }

    /**
     * The rows of the START WITH condition at level 1, then the rows whose b is a's value in a row of
     * the level before; NOCYCLE stops where a's value is already on the path.
     */
    private static String connectBy(Matcher m, String sql) {
        String a = m.group(5).toUpperCase(Locale.ROOT);
        String b = m.group(6).toUpperCase(Locale.ROOT);
        Set<String> columns = new LinkedHashSet<>();
        List<String> select = new ArrayList<>();
        for (String item : m.group(1).split(",")) {
            String c = item.trim().toUpperCase(Locale.ROOT);
            if (!c.matches(NAME)) {
                return sql; // expressions: left to H2
            }
            select.add(c.equals("LEVEL") ? "LVL AS \"LEVEL\"" : c);
            if (!c.equals("LEVEL")) {
                columns.add(c);
            }
        }
        columns.add(a);
        columns.add(b);
        String list = String.join(", ", columns);
        String child = "C." + String.join(", C.", columns);
        return "WITH RECURSIVE H(" + list + ", LVL, PATH) AS (SELECT " + list + ", 1, ARRAY[" + a + "] FROM " + m.group(2)
                + " WHERE " + m.group(3) + " UNION ALL SELECT " + child + ", H.LVL + 1, ARRAY_APPEND(H.PATH, C." + a + ") FROM H JOIN "
                + m.group(2) + " C ON C." + b + " = H." + a
                + (m.group(4) != null ? " WHERE NOT ARRAY_CONTAINS(H.PATH, C." + a + ")" : "") + ") SELECT " + String.join(", ", select)
                + " FROM H";
    }

    /** [:upper:] and the like inside literals become Java's \p{Upper}. */
    private static String posixClasses(String sql) {
        StringBuilder out = new StringBuilder();
        Matcher lit = Pattern.compile("'(?:[^']|'')*'").matcher(sql);
        while (lit.find()) {
            Matcher p = POSIX.matcher(lit.group());
            StringBuilder sb = new StringBuilder();
            while (p.find()) {
                String c = p.group(1).equals("xdigit") ? "XDigit" : Character.toUpperCase(p.group(1).charAt(0)) + p.group(1).substring(1);
                p.appendReplacement(sb, Matcher.quoteReplacement("\\p{" + c + "}"));
            }
            lit.appendReplacement(out, Matcher.quoteReplacement(p.appendTail(sb).toString()));
        }
        return lit.appendTail(out).toString();
    }
}
