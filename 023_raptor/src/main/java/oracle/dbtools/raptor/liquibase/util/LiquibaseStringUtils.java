package oracle.dbtools.raptor.liquibase.util;

import java.io.IOException;
import java.io.Reader;
import java.sql.Clob;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * String helpers for the liquibase extension: template tokens, CLOB text and SQL text endings.
 */
public final class LiquibaseStringUtils {

    /** A trigger's WHEN clause as DBMS_METADATA writes it, up to FOR EACH ROW or the body. */
    private static final Pattern TRIGGER_WHEN = Pattern.compile("(?is)(\\bWHEN\\s*)\\((.*?)\\)(\\s*(?:FOR\\s+EACH\\s+ROW|DECLARE|BEGIN|CALL|COMPOUND))");

    /** A PL/SQL block ends in END [name]; and keeps its semicolon. */
    private static final Pattern PLSQL_END = Pattern.compile("(?is).*\\bEND\\b\\s*[\\w$#\"]*\\s*;$");

    private LiquibaseStringUtils() {
    }

    /**
     * Replaces every occurrence of a template token; a null value removes the token.
     */
    public static String replaceVal(String token, String val, String text) {
        // An empty token is skipped because String.replace with an empty target would insert the
        // value between every character.
        if (text == null || token == null || token.isEmpty()) {
            return text;
        }
        // For example, token "#N#" with val "x" turns "a#N#b#N#" into "axbx"; a null val gives
        // "ab".
        return text.replace(token, val == null ? "" : val);
    }

    /**
     * The whole text of a CLOB, null for a null CLOB.
     */
    public static String clobToString(Clob clob) throws SQLException, IOException {
        if (clob == null) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        try (Reader reader = clob.getCharacterStream()) {
            // Reads 8192 characters at a time; an empty CLOB gives "".
            char[] buf = new char[8192];
            int n;
            while ((n = reader.read(buf)) != -1) {
                sb.append(buf, 0, n);
            }
        }
        return sb.toString();
    }

    /**
     * Puts a trigger's WHEN condition on one line with single spaces, so the same trigger always
     * gives the same text; other object types and null text are returned as they are.
     */
    public static String normalizeTriggerWhenClause(String objectType, String sql) {
        if (sql == null || objectType == null || !"TRIGGER".equalsIgnoreCase(objectType.trim())) {
            return sql;
        }
        // Only the first WHEN clause is rewritten. The lazy group stops at the first ")" that is
        // followed by FOR EACH ROW, DECLARE, BEGIN, CALL or COMPOUND, so nested parentheses stay
        // inside the condition.
        Matcher m = TRIGGER_WHEN.matcher(sql);
        if (!m.find()) {
            return sql;
        }
        String condition = m.group(2).trim().replaceAll("\\s+", " ");
        // Example: WHEN followed by "( new.x  >  0 )" spread over two lines becomes "WHEN (new.x >
        // 0)"; the text after the parenthesis is kept as is.
        return sql.substring(0, m.start()) + m.group(1).trim() + " (" + condition + ")" + m.group(3)
                + sql.substring(m.end());
    }

    /**
     * Index of the n-th (1-based) occurrence of a character, -1 when there are fewer.
     */
    public static int nthOccurrence(String text, char c, int n) {
        if (text == null || n <= 0) {
            return -1;
        }
        int pos = -1;
        for (int i = 0; i < n; i++) {
            // Each search starts just past the last hit, so ("a.b.c", '.', 2) gives 3.
            pos = text.indexOf(c, pos + 1);
            if (pos < 0) {
                return -1;
            }
        }
        return pos;
    }

    /**
     * Cuts text into pieces of at most size characters; null gives an empty list.
     */
    public static List<String> splitString(String text, int size) {
        List<String> chunks = new ArrayList<>();
        if (text == null) {
            return chunks;
        }
        // A size of zero or less, or a text no longer than size, gives one piece; "" gives [""].
        if (size <= 0 || text.length() <= size) {
            chunks.add(text);
            return chunks;
        }
        // Ten characters with size 4 give pieces of 4, 4 and 2.
        for (int i = 0; i < text.length(); i += size) {
            chunks.add(text.substring(i, Math.min(text.length(), i + size)));
        }
        return chunks;
    }

    /**
     * Leading and trailing white space removed; null stays null.
     */
    public static String trim(String text) {
        // strip() also removes Unicode white space that trim() would leave.
        return text == null ? null : text.strip();
    }

    /**
     * Removes what ends a statement in a script: trailing white space, a closing "/" line and, for
     * anything but a PL/SQL block, the final semicolon, so the text can run through JDBC.
     */
    public static String trimEndofSql(String sql) {
        if (sql == null) {
            return null;
        }
        String s = sql.stripTrailing();
        // The "/" goes first, so a ";" in front of it can still be seen.
        if (s.endsWith("/")) {
            s = s.substring(0, s.length() - 1).stripTrailing();
        }
        // "select 1 from dual;" followed by a "/" line gives "select 1 from dual", while "BEGIN
        // NULL; END;" keeps its semicolon. At most one "/" and one ";" are removed.
        if (s.endsWith(";") && !PLSQL_END.matcher(s).matches()) {
            s = s.substring(0, s.length() - 1).stripTrailing();
        }
        return s;
    }
}
