// Stand-in for the maker's SQL engine where H2 reads the same text differently: statements are
// adjusted before H2 sees them so that they mean what the real database makes of them (DDL commits,
// SYS.ALL_ views, the one CONNECT BY shape the project jobs run as a recursive WITH, POSIX classes in
// regular expressions as Java's \p{Upper}, ...).
package oracle.jdbc.driver;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class Dialect {

    private Dialect() {
    }

    private static final String NAME = "[A-Za-z_][\\w$#]*";

    private static final Pattern TABLE_DDL = Pattern.compile("(?is)^\\s*(CREATE\\s+(GLOBAL\\s+TEMPORARY\\s+)?TABLE|ALTER\\s+TABLE)\\b.*");

    private static final Pattern BOOLEAN_TYPE = Pattern.compile("(?i)(?<![\\w$#\".])BOOLEAN(?![\\w$#\"])");

    private static final Pattern USING_JOIN = Pattern.compile("(?i)\\bJOIN\\s+(" + NAME + "(?:\\." + NAME + ")?)"
            + "(?:\\s+(?!USING\\b|ON\\b)(" + NAME + "))?\\s+USING\\s*\\(\\s*(" + NAME + "(?:\\s*,\\s*" + NAME + ")*)\\s*\\)");

    private static final Pattern FROM = Pattern.compile("(?i)\\bFROM\\s+(" + NAME + "(?:\\." + NAME + ")?)"
            + "(?:\\s+(?!(?:JOIN|LEFT|RIGHT|INNER|FULL|CROSS|NATURAL|WHERE|ORDER|GROUP)\\b)(" + NAME + "))?");

    /** ALTER TABLE ... ADD PRIMARY KEY, which the real database allows on nullable columns (as the action log's key). */
    private static final Pattern ADD_PK = Pattern.compile("(?is)\\s*ALTER\\s+TABLE\\s+(\\S+)\\s+ADD\\s+(?:CONSTRAINT\\s+\\S+\\s+)?PRIMARY\\s+KEY\\s*\\(([^)]*)\\).*");

    /** SYS.ALL_xxx: the dictionary views are kept in PUBLIC (the export reads SYS.ALL_CONSTRAINTS). */
    private static final Pattern SYS_VIEW = Pattern.compile("(?i)\\bSYS\\.(ALL_\\w+)\\b");

    /** CREATE SEQUENCE, which H2 keeps in the open transaction (lost at rollback, locking the schema); the real database commits DDL. */
    private static final Pattern CREATE_SEQUENCE = Pattern.compile("(?is)\\s*CREATE\\s+SEQUENCE\\s[^;]*;?\\s*");

    /** SELECT columns and LEVEL FROM table START WITH condition CONNECT BY [NOCYCLE] PRIOR a = b. */
    private static final Pattern CONNECT_BY = Pattern.compile("(?is)^\\s*SELECT\\s+(.+?)\\s+FROM\\s+(" + NAME + "(?:\\." + NAME + ")?)"
            + "\\s+START\\s+WITH\\s+(.+?)\\s+CONNECT\\s+BY\\s+(NOCYCLE\\s+)?PRIOR\\s+(" + NAME + ")\\s*=\\s*(" + NAME + ")\\s*;?\\s*$");

    private static final Pattern POSIX = Pattern.compile("\\[:(alpha|digit|alnum|upper|lower|space|punct|xdigit|cntrl|print|graph|blank):\\]");

    static String rewrite(String sql) {
        if (sql == null) {
            return null;
        }
        if (CREATE_SEQUENCE.matcher(sql).matches()) {
            return sql.trim().replaceAll(";$", "") + "; COMMIT";
        }
        sql = SYS_VIEW.matcher(sql).replaceAll("PUBLIC.$1");
        Matcher m = ADD_PK.matcher(sql);
        if (m.matches()) {
            // the key's columns become NOT NULL first, as the real database makes them
            StringBuilder b = new StringBuilder();
            for (String c : m.group(2).split(",")) {
                b.append("ALTER TABLE ").append(m.group(1)).append(" ALTER COLUMN ").append(c.trim()).append(" SET NOT NULL; ");
            }
            sql = b.append(sql).toString();
        }
        sql = DbmsMetadata.rewrite(sql);
        m = CONNECT_BY.matcher(sql);
        if (m.matches()) {
            sql = connectBy(m, sql);
        }
        if (sql.toUpperCase(Locale.ROOT).contains("REGEXP_") && sql.contains("[:")) {
            sql = posixClasses(sql);
        }
        if (TABLE_DDL.matcher(sql).matches()) {
            sql = outsideLiterals(sql, BOOLEAN_TYPE, "NUMBER(1)");
        }
        if (USING_JOIN.matcher(sql).find()) {
            sql = usingJoins(sql);
        }
        return sql;
    }

    /**
     * A column declared BOOLEAN is compared with 0 and 1 in the real database (23ai); H2 refuses
     * to compare BOOLEAN with numbers, so such columns are kept as NUMBER(1).
     */
    private static String outsideLiterals(String sql, Pattern p, String replacement) {
        StringBuilder out = new StringBuilder();
        int i = 0;
        while (i < sql.length()) {
            int q = sql.indexOf('\'', i);
            String plain = q < 0 ? sql.substring(i) : sql.substring(i, q);
            out.append(p.matcher(plain).replaceAll(Matcher.quoteReplacement(replacement)));
            if (q < 0) {
                break;
            }
            int end = q + 1;
            while (end < sql.length()) {
                if (sql.charAt(end) == '\'') {
                    if (end + 1 < sql.length() && sql.charAt(end + 1) == '\'') {
                        end += 2;
                        continue;
                    }
                    break;
                }
                end++;
            }
            end = Math.min(end + 1, sql.length());
            out.append(sql, q, end);
            i = end;
        }
        return out.toString();
    }

    /**
     * The real database lets a query name the columns of JOIN ... USING (...) without a
     * qualifier; H2 calls them ambiguous. Each USING becomes an ON over the first table of the
     * FROM clause, and the unqualified names are qualified with that table.
     */
    private static String usingJoins(String sql) {
        Matcher j = USING_JOIN.matcher(sql);
        String left = null;
        int fromEnd = -1;
        Set<String> columns = new LinkedHashSet<>();
        StringBuilder out = new StringBuilder();
        int last = 0;
        while (j.find()) {
            Matcher f = FROM.matcher(sql.substring(0, j.start()));
            int start = -1;
            String qualifier = null;
            while (f.find()) {
                start = f.end();
                qualifier = f.group(2) != null ? f.group(2) : f.group(1).substring(f.group(1).lastIndexOf('.') + 1);
            }
            if (qualifier == null || (left != null && start != fromEnd)) {
                return sql; // joins of more than one FROM clause: left as they are
            }
            left = qualifier;
            fromEnd = start;
            String right = j.group(2) != null ? j.group(2) : j.group(1).substring(j.group(1).lastIndexOf('.') + 1);
            StringBuilder on = new StringBuilder();
            for (String c : j.group(3).split("\\s*,\\s*")) {
                columns.add(c.toUpperCase(Locale.ROOT));
                on.append(on.length() == 0 ? " ON " : " AND ").append(left).append('.').append(c).append(" = ")
                        .append(right).append('.').append(c);
            }
            out.append(sql, last, j.start()).append("JOIN ").append(j.group(1));
            if (j.group(2) != null) {
                out.append(' ').append(j.group(2));
            }
            out.append(on);
            last = j.end();
        }
        out.append(sql.substring(last));
        String joined = out.toString();
        for (String c : columns) {
            // After the rewrite to ON, a USING column written with a qualifier is accepted here,
            // whereas Oracle rejects it with ORA-25154.
            Pattern bare = Pattern.compile("(?i)(?<![\\w$#\".])(?<!\\bAS\\s)" + Pattern.quote(c) + "(?![\\w$#\"])(?!\\s*\\.)");
            joined = outsideLiterals(joined, bare, left + "." + c);
        }
        return joined;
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
        // Without NOCYCLE no path check is added, so a cycle here keeps recursing, where Oracle
        // stops with ORA-01436. The rows also come in no set order, unlike Oracle's depth-first
        // order for CONNECT BY.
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
