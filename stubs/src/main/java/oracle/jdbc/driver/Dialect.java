// Stand-in for the maker's SQL engine where H2 reads the same text differently: statements are
// adjusted before H2 sees them so that they mean what the real database makes of them.
package oracle.jdbc.driver;

import java.util.LinkedHashSet;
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

    static String rewrite(String sql) {
        if (sql == null) {
            return null;
        }
        sql = DbmsMetadata.rewrite(sql);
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
            Pattern bare = Pattern.compile("(?i)(?<![\\w$#\".])(?<!\\bAS\\s)" + Pattern.quote(c) + "(?![\\w$#\"])(?!\\s*\\.)");
            joined = outsideLiterals(joined, bare, left + "." + c);
        }
        return joined;
    }
}
