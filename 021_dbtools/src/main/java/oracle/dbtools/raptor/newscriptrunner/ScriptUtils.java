package oracle.dbtools.raptor.newscriptrunner;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.jdbc.OracleResultSet;

/**
 * Helpers shared by the script runner and the commands: reporting, WHENEVER handling, line
 * continuation, wrapping, and small text utilities.
 */
public final class ScriptUtils {

    /** WHENEVER SQLERROR action, e.g. "EXIT SQL.SQLCODE ROLLBACK" or "CONTINUE NONE". */
    public static final String WHENEVER_SQLERROR = "script.runner.whenever.sqlerror";
    /** WHENEVER OSERROR action. */
    public static final String WHENEVER_OSERROR = "script.runner.whenever.oserror";

    private static final Logger LOGGER = Logger.getLogger(ScriptUtils.class.getName());

    private ScriptUtils() {
    }

    /** Writes a line of feedback (a newline is added when missing) and flushes. */
    public static void report(ScriptRunnerContext ctx, String s) {
        // A null context or null text writes nothing.
        if (ctx == null || s == null) {
            return;
        }
        // The newline is added only when missing, so "done\n" is not doubled into a blank line.
        ctx.write(s.endsWith("\n") ? s : s + "\n");
        try {
            if (ctx.getOutputStream() != null) {
                ctx.getOutputStream().flush();
            }
        } catch (IOException e) {
            LOGGER.log(Level.FINE, e.getMessage(), e);
        }
    }

    /** True for a connection that talks to the database over HTTP (REST-enabled SQL). */
    public static boolean isHttpCon(Connection conn, ScriptRunnerContext ctx) {
        if (conn == null) {
            return false;
        }
        // The check goes by the driver's class name only. Lower-casing with Locale.US keeps "HTTP"
        // matching "http" under any default locale.
        String name = conn.getClass().getName().toLowerCase(Locale.US);
        return name.contains("http") || name.contains(".rest.");
    }

    /**
     * Applies WHENEVER SQLERROR (sqlError true) or WHENEVER OSERROR (false) after a failure: with
     * an EXIT action the context is marked exited with the exit code, and the transaction is
     * committed or rolled back as asked.
     */
    public static void doWhenever(ScriptRunnerContext ctx, ISQLCommand cmd, Connection conn, boolean sqlError) {
        if (ctx == null) {
            return;
        }
        Object action = ctx.getProperty(sqlError ? WHENEVER_SQLERROR : WHENEVER_OSERROR);
        if (!(action instanceof String)) {
            return;
        }
        // Blank action text splits into one empty word, which the next check rejects.
        String[] words = ((String) action).trim().split("\\s+");
        if (words.length == 0 || words[0].isEmpty()) {
            return;
        }
        String verb = words[0].toUpperCase(Locale.US);
        String txn = null;
        Integer exitCode = null;
        // Later words override earlier ones: "EXIT 3 FAILURE" exits with 1, and "EXIT COMMIT
        // ROLLBACK" rolls back.
        for (int i = 1; i < words.length; i++) {
            String w = words[i].toUpperCase(Locale.US);
            if (w.equals("COMMIT") || w.equals("ROLLBACK") || w.equals("NONE")) {
                txn = w;
            } else if (w.equals("SUCCESS")) {
                exitCode = 0;
            } else if (w.equals("FAILURE")) {
                exitCode = 1;
            } else if (w.equals("WARNING")) {
                exitCode = 2;
            } else if (w.equals("SQL.SQLCODE")) {
                Object code = ctx.getProperty("sqldev.last.err.sqlcode");
                // With no recorded SQL code, the exit code falls back to 1.
                exitCode = code instanceof Integer ? (Integer) code : 1;
            } else if (w.equals("OSCODE")) {
                exitCode = ctx.getOsError();
            } else {
                // A plain number is taken as is. Any other word is looked up as a substitution
                // variable, with one leading ':' dropped. Because of the upper-casing above, the
                // lookup uses the upper-case name.
                try {
                    exitCode = Integer.valueOf(w);
                } catch (NumberFormatException e) {
                    String v = ctx.getMap().get(w.startsWith(":") ? w.substring(1) : w);
                    // An unset variable leaves the exit code unchanged, while a set but
                    // non-numeric value gives 1.
                    if (v != null) {
                        try {
                            exitCode = Integer.valueOf(v.trim());
                        } catch (NumberFormatException e2) {
                            exitCode = 1;
                        }
                    }
                }
            }
        }
        // "EXIT" is matched as a prefix, "QUIT" only as the whole word.
        if (verb.startsWith("EXIT") || verb.equals("QUIT")) {
            if (conn != null) {
                try {
                    if ("COMMIT".equals(txn)) {
                        conn.commit();
                    } else if (!"NONE".equals(txn)) {
                        if (!conn.getAutoCommit()) {
                            conn.rollback();
                        }
                    }
                } catch (SQLException e) {
                    LOGGER.log(Level.FINE, e.getMessage(), e);
                }
            }
            // No exit-code word gives 1. Both properties then get the same value.
            int code = exitCode == null ? 1 : exitCode;
            ctx.putProperty(ScriptRunnerContext.EXIT_INT, code);
            ctx.putProperty(ScriptRunnerContext.EXIT_INT_WHENEVER, code);
            ctx.setExited(true);
        } else if (verb.startsWith("CONT") && conn != null) {
            try {
                if ("COMMIT".equals(txn)) {
                    conn.commit();
                } else if ("ROLLBACK".equals(txn)) {
                    conn.rollback();
                }
            } catch (SQLException e) {
                LOGGER.log(Level.FINE, e.getMessage(), e);
            }
        }
    }

    /**
     * Joins SQL*Plus continuation lines: a line ending in '-' goes on with the next line. A
     * trailing "--" (start of a comment) is not a continuation.
     */
    public static String checkforContinuationChars(String sql) {
        // Null, and text with no newline, come back unchanged.
        if (sql == null || sql.indexOf('\n') < 0) {
            return sql;
        }
        // The -1 limit keeps trailing empty strings, so a final "\n" survives the rejoin.
        String[] lines = sql.split("\n", -1);
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            String t = stripTrailing(line);
            // The last line never continues. Example: "a-\nb" gives "a b"; "select *  -\nfrom t"
            // gives "select *  from t", with no extra space because one is already there. The
            // joining line loses its trailing whitespace and its newline.
            if (i < lines.length - 1 && t.endsWith("-") && !t.endsWith("--")) {
                sb.append(t, 0, t.length() - 1);
                if (!t.substring(0, t.length() - 1).endsWith(" ")) {
                    sb.append(' ');
                }
            } else {
                sb.append(line);
                if (i < lines.length - 1) {
                    sb.append('\n');
                }
            }
        }
        return sb.toString();
    }

    private static String stripTrailing(String s) {
        int e = s.length();
        while (e > 0 && Character.isWhitespace(s.charAt(e - 1))) {
            e--;
        }
        return s.substring(0, e);
    }

    /** The column value as the driver's own value type. */
    public static Object getOracleObjectWrap(OracleResultSet rs, int column) throws SQLException {
        Object o = rs.getOracleObject(column);
        return o == null ? null : o;
    }

    /** The text after the first word, trimmed ("show parameter x" gives "parameter x"). */
    public static String eatOneWord(String s) {
        // Null gives "", not null. A single word also gives "".
        if (s == null) {
            return "";
        }
        String t = s.trim();
        int i = 0;
        while (i < t.length() && !Character.isWhitespace(t.charAt(i))) {
            i++;
        }
        return t.substring(i).trim();
    }

    /**
     * Cuts each line of the text into pieces of at most lineSize characters.
     *
     * @param maxLine longest line accepted (longer input lines are cut to it first)
     */
    public static StringBuffer wrap(int maxLine, int lineSize, StringBuffer in) {
        StringBuffer out = new StringBuffer();
        if (in == null) {
            return out;
        }
        // A lineSize of zero or less means lines are never cut.
        int size = lineSize <= 0 ? Integer.MAX_VALUE : lineSize;
        String[] lines = in.toString().split("\n", -1);
        for (int l = 0; l < lines.length; l++) {
            String line = lines[l];
            // A maxLine of zero or less disables truncation.
            if (maxLine > 0 && line.length() > maxLine) {
                line = line.substring(0, maxLine);
            }
            if (line.isEmpty()) {
                // An empty line keeps its newline, except as the very last line, so a trailing
                // "\n" in the input is kept and none is added.
                out.append(l < lines.length - 1 ? "\n" : "");
                continue;
            }
            // Example: "abcdefg" with lineSize 3 gives "abc\ndef\ng".
            for (int i = 0; i < line.length(); i += size) {
                out.append(line, i, Math.min(line.length(), i + size));
                if (i + size < line.length() || l < lines.length - 1) {
                    out.append('\n');
                }
            }
        }
        return out;
    }

    /**
     * Wraps each line at word boundaries so no line is longer than lineSize (a word longer than
     * the line is cut).
     *
     * @param maxLine  longest line accepted
     * @param maxLines most lines produced
     */
    public static StringBuffer wordwrap(int maxLine, int lineSize, StringBuffer in, int maxLines) {
        StringBuffer out = new StringBuffer();
        if (in == null) {
            return out;
        }
        int size = lineSize <= 0 ? Integer.MAX_VALUE : lineSize;
        String[] lines = in.toString().split("\n", -1);
        int produced = 0;
        // maxLines is checked only before each input line, so the pieces of one long line can push
        // the count past it. A maxLines of zero or less produces nothing.
        for (int l = 0; l < lines.length && produced < maxLines; l++) {
            String line = lines[l];
            if (maxLine > 0 && line.length() > maxLine) {
                line = line.substring(0, maxLine);
            }
            StringBuilder cur = new StringBuilder();
            // Splitting on single spaces turns a run of spaces into empty words. These get
            // re-joined with one space each, so inner spacing survives.
            for (String word : line.split(" ")) {
                // A word longer than the line first flushes the current line, then is emitted in
                // lineSize pieces. Example: size 4, "abcdefghij" gives "abcd\nefgh\n", and "ij"
                // starts the next line.
                while (word.length() > size) {
                    if (cur.length() > 0) {
                        out.append(cur).append('\n');
                        produced++;
                        cur.setLength(0);
                    }
                    out.append(word, 0, size).append('\n');
                    produced++;
                    word = word.substring(size);
                }
                // The +1 counts the space that would separate the word from the current line.
                if (cur.length() > 0 && cur.length() + 1 + word.length() > size) {
                    out.append(cur).append('\n');
                    produced++;
                    cur.setLength(0);
                }
                if (cur.length() > 0) {
                    cur.append(' ');
                }
                cur.append(word);
            }
            // The rest of every input line is written and counted, even when it is empty.
            out.append(cur);
            produced++;
            if (l < lines.length - 1) {
                out.append('\n');
            }
        }
        return out;
    }

    /** Word wraps text that is not XML (XML is left as it is). */
    public static StringBuffer wordwrapNotXml(int maxLine, Integer lineSize, StringBuffer in) {
        if (in == null) {
            return new StringBuffer();
        }
        // Text starting with "<" after trimming counts as XML and is returned as the same buffer
        // object.
        if (in.toString().trim().startsWith("<")) {
            return in;
        }
        int size = lineSize == null || lineSize <= 0 ? Integer.MAX_VALUE : lineSize;
        return wordwrap(0, size, in, Integer.MAX_VALUE);
    }

    /**
     * The first n characters of the text with comments removed (and SQL*Plus continuation
     * characters when asked), in lower case, for a quick look at the leading keywords.
     */
    public static String stripFirstN(String in, int n, boolean stripContinuation, boolean keepCase) {
        if (in == null) {
            return null;
        }
        // The cut to n characters happens before comments are removed, so the result can be
        // shorter than n. n must not be negative.
        String s = in.length() > n ? in.substring(0, n) : in;
        StringBuilder sb = new StringBuilder();
        int i = 0;
        while (i < s.length()) {
            char c = s.charAt(i);
            // A "--" comment is dropped up to, but not including, its newline.
            if (c == '-' && i + 1 < s.length() && s.charAt(i + 1) == '-') {
                while (i < s.length() && s.charAt(i) != '\n') {
                    i++;
                }
                continue;
            }
            // A block comment becomes one space, so the words on either side stay apart. An
            // unclosed one runs to the end.
            if (c == '/' && i + 1 < s.length() && s.charAt(i + 1) == '*') {
                int e = s.indexOf("*/", i + 2);
                i = e < 0 ? s.length() : e + 2;
                sb.append(' ');
                continue;
            }
            if (c == '\'') {
                int e = s.indexOf('\'', i + 1);
                int end = e < 0 ? s.length() : e + 1;
                sb.append(s, i, end);
                i = end;
                continue;
            }
            sb.append(c);
            i++;
        }
        String ret = sb.toString();
        if (stripContinuation) {
            ret = checkforContinuationChars(ret);
        }
        return keepCase ? ret : ret.toLowerCase(Locale.US);
    }

    /**
     * Owner, name and type of the object a CREATE statement makes, e.g. "create or replace package
     * body hr.p is ..." gives ["HR", "P", "PACKAGE BODY"]. Quoted names keep their case; other
     * names are upper-cased.
     *
     * @return [owner, name, type], or null when the text is not a CREATE of a named object
     */
    public static String[] parseNameAndTypeUtil(String sql) {
        if (sql == null) {
            return null;
        }
        // Only the first 2000 characters are examined. Case is kept so quoted names keep theirs.
        String s = stripFirstN(sql, 2000, true, true).trim();
        String[] words = s.split("\\s+");
        int i = 0;
        if (words.length == 0 || !words[0].equalsIgnoreCase("create")) {
            return null;
        }
        i++;
        while (i < words.length) {
            String w = words[i].toLowerCase(Locale.US);
            // These modifiers are skipped in any order and number, e.g. "create or replace force
            // editionable view v".
            if (w.equals("or") || w.equals("replace") || w.equals("editionable") || w.equals("noneditionable")
                    || w.equals("force") || w.equals("noforce") || w.equals("no") || w.equals("and")
                    || w.equals("resolve") || w.equals("compile") || w.equals("if") || w.equals("not")
                    || w.equals("exists") || w.equals("shared") || w.equals("public")) {
                i++;
            } else {
                break;
            }
        }
        if (i >= words.length) {
            return null;
        }
        String type = words[i].toUpperCase(Locale.US);
        i++;
        if ((type.equals("PACKAGE") || type.equals("TYPE")) && i < words.length
                && words[i].equalsIgnoreCase("body")) {
            type = type + " BODY";
            i++;
        } else if (type.equals("JAVA") && i < words.length) {
            String kind = words[i].toUpperCase(Locale.US);
            if (kind.equals("SOURCE") || kind.equals("CLASS") || kind.equals("RESOURCE")) {
                type = "JAVA " + kind;
                i++;
            }
            // "NAMED" is skipped only when a word follows it.
            if (i + 1 < words.length && words[i].equalsIgnoreCase("named")) {
                i++;
            }
        } else if (type.equals("MLE") && i < words.length) {
            // Any word after MLE is taken as the second word of the type.
            type = "MLE " + words[i].toUpperCase(Locale.US);
            i++;
        } else if (i < words.length && ((type.equals("MATERIALIZED") && words[i].equalsIgnoreCase("view"))
                || (type.equals("DATABASE") && words[i].equalsIgnoreCase("link")))) {
            type = type + " " + words[i].toUpperCase(Locale.US);
            i++;
        } else if (type.equals("UNIQUE") && i < words.length && words[i].equalsIgnoreCase("index")) {
            // "UNIQUE INDEX" is reported as type INDEX.
            type = "INDEX";
            i++;
        }
        while (i < words.length && (words[i].equalsIgnoreCase("if") || words[i].equalsIgnoreCase("not")
                || words[i].equalsIgnoreCase("exists"))) {
            i++;
        }
        if (i >= words.length) {
            return null;
        }
        String full = words[i];
        // the name ends where a ( or keyword starts
        int cut = full.length();
        // Inside the word, only '(' and ';' end the name: "t(id" gives "t".
        for (int k = 0; k < full.length(); k++) {
            char c = full.charAt(k);
            if (c == '(' || c == ';') {
                cut = k;
                break;
            }
        }
        full = full.substring(0, cut);
        String owner = "";
        String name = full;
        // A dot inside double quotes belongs to the name: "\"a.b\".c" gives owner "a.b" and name
        // "C".
        int dot = dotOutsideQuotes(full);
        if (dot >= 0) {
            owner = full.substring(0, dot);
            name = full.substring(dot + 1);
        }
        // Without a dot, the owner is "".
        return new String[] { normalizeName(owner), normalizeName(name), type };
    }

    private static int dotOutsideQuotes(String s) {
        boolean q = false;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '"') {
                q = !q;
            } else if (c == '.' && !q) {
                return i;
            }
        }
        return -1;
    }

    private static String normalizeName(String n) {
        if (n == null || n.isEmpty()) {
            return "";
        }
        // The length check keeps a lone '"' (which both starts and ends with a quote) from
        // reaching substring(1, 0).
        if (n.startsWith("\"") && n.endsWith("\"") && n.length() >= 2) {
            return n.substring(1, n.length() - 1);
        }
        return n.toUpperCase(Locale.US);
    }

    private static final char[] HEX = "0123456789abcdef".toCharArray();

    /** Hex digits (lower case) of the bytes. */
    public static char[] bytesToHex(byte[] bytes) {
        // Null gives an empty array.
        if (bytes == null) {
            return new char[0];
        }
        // Two digits per byte: {0x0f, (byte) 0xa0} gives "0fa0".
        char[] out = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns negative bytes into 0..255, so both table indexes stay within 0..15.
            int v = bytes[i] & 0xff;
            out[i * 2] = HEX[v >>> 4];
            out[i * 2 + 1] = HEX[v & 0x0f];
        }
        return out;
    }
}
