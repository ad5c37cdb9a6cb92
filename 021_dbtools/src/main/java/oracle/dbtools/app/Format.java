/*
 * Formats SQL and PL/SQL text by working from lexer tokens. format first scans every token and
 * rejects incomplete tokens and unbalanced parentheses. It then reads its settings through option,
 * which falls back to DEFAULTS. With adjustCaseOnly it only recases identifiers and keeps
 * everything else. Otherwise it drops whitespace and rebuilds the text, choosing for each token
 * between a new indented line, one space (decided by space) or nothing. isPrefixed keeps clause
 * words that continue the previous word on the same line. changeCase applies kwCase to words in
 * KEYWORDS and idCase to all other identifiers.
 */
package oracle.dbtools.app;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Token;
import oracle.dbtools.parser.plsql.SyntaxError;

/**
 * SQL and PL/SQL formatter: keyword and identifier case, one space between tokens, new lines
 * before the main clauses and after each statement, indentation by parenthesis depth.
 * Comments are kept. Text with a syntax error (unbalanced parentheses, unterminated strings or
 * comments) raises {@link SyntaxError}.
 */
public class Format {

    /**
     * Used by kwCase and idCase. NoCaseChange, and a null value, leave the text as written.
     */
    public enum Case { UPPER, lower, InitCap, NoCaseChange }

    public enum InlineComments { CommentsUnchanged, SingleLine }

    /**
     * Used by breaksComma. After breaks the line after a top-level comma, Before breaks it before
     * the comma, and None does neither.
     */
    public enum Breaks { Before, After, None }

    /**
     * Only X2 adds an empty line after a ';' at parenthesis depth 0.
     */
    public enum BreaksX2 { X1, X2, Keep }

    public enum Space { Default, Inside, Outside, NoSpace }

    public enum FlowControl { IndentedActions, IndentedConditionsAndActions, TerseActions }

    /** Option name -> value; values are of the types in DEFAULTS. */
    public Map<String, Object> options = new HashMap<>();

    /**
     * Each entry is both the fallback value and, through its class, the type that verifyOptions
     * demands. For example, identSpaces must be an Integer, so a Long 3 is rejected.
     */
    private static final Map<String, Object> DEFAULTS = new HashMap<>();
    static {
        DEFAULTS.put("kwCase", Case.UPPER);
        DEFAULTS.put("idCase", Case.NoCaseChange);
        DEFAULTS.put("identSpaces", 3);
        DEFAULTS.put("useTab", false);
        DEFAULTS.put("breaksComma", Breaks.After);
        DEFAULTS.put("breaksConcat", Breaks.None);
        DEFAULTS.put("breaksAroundLogicalConjunctions", Breaks.Before);
        DEFAULTS.put("breakAfterSelect", true);
        DEFAULTS.put("breaksAfterSelect", true);
        DEFAULTS.put("commasPerLine", 1);
        DEFAULTS.put("extraLinesAfterSignificantStatements", BreaksX2.X2);
        DEFAULTS.put("singleLineComments", InlineComments.CommentsUnchanged);
        DEFAULTS.put("spaceAroundOperators", true);
        DEFAULTS.put("spaceAfterCommas", true);
        DEFAULTS.put("spaceAroundBrackets", Space.Default);
        DEFAULTS.put("flowControl", FlowControl.IndentedConditionsAndActions);
        DEFAULTS.put("maxCharLineSize", 128);
        DEFAULTS.put("formatThreshold", 1);
        DEFAULTS.put("alignTabColAliases", true);
        DEFAULTS.put("alignTypeDecl", true);
        DEFAULTS.put("alignNamedArgs", true);
        DEFAULTS.put("alignEquality", false);
        DEFAULTS.put("alignAssignments", false);
        DEFAULTS.put("alignRight", false);
        DEFAULTS.put("breakOnSubqueries", true);
        DEFAULTS.put("breakParenCondition", false);
        DEFAULTS.put("breakAnsiiJoin", false);
        DEFAULTS.put("breakSelectBracket", false);
        DEFAULTS.put("forceLinebreaksBeforeComment", false);
        DEFAULTS.put("adjustCaseOnly", false);
        DEFAULTS.put("formatProgramURL", "default");
    }

    /**
     * Entries are upper case and matched against the upper-cased token. They decide whether kwCase
     * or idCase applies, and whether a space goes before '('.
     */
    private static final Set<String> KEYWORDS = new HashSet<>(Arrays.asList(("ADD ALL ALTER AND ANY AS ASC BEGIN BETWEEN BODY BY CASE CHECK "
            + "CLOSE COLUMN COMMENT COMMIT CONNECT CONSTANT CONSTRAINT CREATE CROSS CURSOR DECLARE DEFAULT DELETE DESC DISTINCT DROP ELSE ELSIF END "
            + "EXCEPTION EXECUTE EXISTS EXIT FETCH FOR FOREIGN FROM FULL FUNCTION GRANT GROUP HAVING IF IMMEDIATE IN INDEX INNER INSERT INTERSECT "
            + "INTO IS JOIN KEY LEFT LIKE LOOP MERGE MINUS NOT NULL OF ON OPEN OR ORDER OUTER PACKAGE PRIMARY PROCEDURE RAISE REFERENCES REPLACE "
            + "RETURN RETURNING REVOKE RIGHT ROLLBACK SELECT SET TABLE THEN TO TRIGGER TYPE UNION UNIQUE UPDATE USING VALUES VIEW WHEN WHERE "
            + "WHILE WITH OTHERS NUMBER VARCHAR2 VARCHAR CHAR DATE TIMESTAMP CLOB BLOB INTEGER BOOLEAN OVER PARTITION FIRST LAST NULLS OFFSET ROWS "
            + "ONLY LIMIT").split(" ")));

    /** Clause keywords that start a new line at statement level. */
    private static final Set<String> CLAUSES = new HashSet<>(Arrays.asList(("SELECT FROM WHERE GROUP HAVING ORDER UNION INTERSECT MINUS "
            + "VALUES SET INTO BEGIN DECLARE EXCEPTION END IS AS WHEN").split(" ")));

    public Format() {
    }

    /** Replace the current options by the given ones (unknown names are kept too). */
    public void setOptions(Map<String, Object> options) {
        // The map is copied, so later changes to the caller's map do not reach this formatter.
        this.options = new HashMap<>(options);
    }

    /**
     * Check option names and value types.
     *
     * @param options options to check
     * @param isVerifyCommand when true, unknown option names are errors too
     * @throws AssertionError describing the first invalid option
     */
    public void verifyOptions(Map<String, Object> options, boolean isVerifyCommand) {
        // When isVerifyCommand is false, names missing from DEFAULTS are skipped silently. Known
        // names need a non-null value of exactly the default's class, so kwCase given as the
        // String "UPPER" fails.
        for (Map.Entry<String, Object> e : options.entrySet()) {
            Object def = DEFAULTS.get(e.getKey());
            if (def == null) {
                if (isVerifyCommand) {
                    throw new AssertionError("Unknown format option: " + e.getKey());
                }
                continue;
            }
            Object v = e.getValue();
            if (v == null || !def.getClass().equals(v.getClass())) {
                throw new AssertionError("Invalid value for format option " + e.getKey() + ": " + v);
            }
        }
    }

    /**
     * A name mapped to null falls back to the default as well.
     */
    private Object option(String name) {
        Object v = options.get(name);
        return v != null ? v : DEFAULTS.get(name);
    }

    /**
     * Format the text.
     *
     * @param input SQL or PL/SQL text
     * @return formatted text
     * @throws SyntaxError when the text does not lex or its parentheses do not balance
     */
    public String format(String input) {
        if (input == null) {
            return null;
        }
        // The list includes whitespace tokens. The adjustCaseOnly path copies them, and the main
        // loop skips them.
        List<LexerToken> all = Lexer.parse(input, true);
        int depth = 0;
        for (LexerToken t : all) {
            // An incomplete token, such as an unterminated string, fails at the index of the first
            // token that starts there. That index is the count of tokens lexed from the text
            // before it.
            if (t.type == Token.INCOMPLETE) {
                throw SyntaxError.at(input, Lexer.parse(input), Math.max(0, Lexer.parse(input.substring(0, t.begin)).size()));
            }
            // Depth is checked over the whole input, so in "f(a))" it goes 1, 0, -1 and fails at
            // the second ')'.
            if ("(".equals(t.content)) {
                depth++;
            } else if (")".equals(t.content)) {
                depth--;
                if (depth < 0) {
                    throw SyntaxError.at(input, Lexer.parse(input), Lexer.parse(input.substring(0, t.begin)).size());
                }
            }
        }
        // An unclosed '(' is reported at the last token.
        if (depth != 0) {
            List<LexerToken> src = Lexer.parse(input);
            throw SyntaxError.at(input, src, src.size() - 1);
        }
        Case kwCase = (Case) option("kwCase");
        Case idCase = (Case) option("idCase");
        boolean adjustCaseOnly = Boolean.TRUE.equals(option("adjustCaseOnly"));
        // A value that is not an Integer falls back to 3, and a negative size gives no indent.
        int indentSize = option("identSpaces") instanceof Integer ? (Integer) option("identSpaces") : 3;
        // With useTab, each level is one tab and identSpaces is ignored.
        String unit = Boolean.TRUE.equals(option("useTab")) ? "\t" : " ".repeat(Math.max(0, indentSize));
        Breaks comma = (Breaks) option("breaksComma");
        boolean doubleBreak = option("extraLinesAfterSignificantStatements") == BreaksX2.X2;

        StringBuilder out = new StringBuilder();
        // Every token, whitespace and comments included, is copied unchanged except identifiers,
        // which only change case.
        if (adjustCaseOnly) {
            for (LexerToken t : all) {
                out.append(t.type == Token.IDENTIFIER ? changeCase(t.content, KEYWORDS.contains(t.content.toUpperCase()) ? kwCase : idCase) : t.content);
            }
            return out.toString();
        }
        // level is the output's parenthesis depth and drives indentation. prior is the last
        // non-whitespace token. lineStart tells whether the current token opens a line.
        int level = 0;
        LexerToken prior = null;
        boolean lineStart = true;
        for (LexerToken t : all) {
            if (t.type == Token.WS) {
                continue;
            }
            String text = t.content;
            String upper = text.toUpperCase();
            if (t.type == Token.IDENTIFIER) {
                text = changeCase(text, KEYWORDS.contains(upper) ? kwCase : idCase);
            }
            if (")".equals(text)) {
                // The level drops before the line decision, so a ')' that starts a line is
                // indented at the outer depth.
                level = Math.max(0, level - 1);
            }
            boolean newLine = false;
            if (prior != null) {
                // A line comment runs to the end of its line, so putting the next token on that
                // line would make it part of the comment.
                if (";".equals(prior.content) || prior.type == Token.LINE_COMMENT) {
                    newLine = true;
                } else if (t.type == Token.IDENTIFIER && CLAUSES.contains(upper) && !"(".equals(prior.content)
                        && !isPrefixed(prior, upper)) {
                    newLine = true;
                } else if (",".equals(prior.content) && comma == Breaks.After && level == 0) {
                    newLine = true;
                } else if (",".equals(text) && comma == Breaks.Before && level == 0) {
                    newLine = true;
                }
            }
            if (newLine) {
                out.append('\n');
                if (prior != null && ";".equals(prior.content) && doubleBreak && level == 0) {
                    out.append('\n');
                }
                // For example, identSpaces 3 at level 2 gives six spaces.
                out.append(unit.repeat(level));
                lineStart = true;
            } else if (prior != null && space(prior, t)) {
                out.append(' ');
            }
            // After a top-level comma with Breaks.After, one extra unit is added. For example,
            // "select a, b from t" becomes "SELECT a," then "   b" then "FROM t" on three lines.
            if (lineStart && ",".equals(prior == null ? "" : prior.content) && comma == Breaks.After) {
                out.append(unit);
            }
            out.append(text);
            lineStart = false;
            if ("(".equals(text)) {
                level++;
            }
            prior = t;
        }
        // Trim removes leading and trailing whitespace, and a single final newline is put back
        // only when the input ended with one.
        return out.toString().trim() + (input.endsWith("\n") ? "\n" : "");
    }

    /** Clause words that continue the preceding word, e.g. the BY of GROUP BY or the IS of IS NULL. */
    private static boolean isPrefixed(LexerToken prior, String upper) {
        // Returns true when the clause word upper stays on prior's line. The checks run in order:
        // END always breaks, and AS and IS never break. After the listed cases, any clause word
        // after EXIT, CONTINUE, UNION or END stays, so "EXIT WHEN x" and "UNION SELECT" keep one
        // line, as does FROM after DELETE.
        String p = prior.content.toUpperCase();
        if ("END".equals(upper)) {
            return false;
        }
        if ("AS".equals(upper) || "IS".equals(upper)) {
            return true; // aliases, IS NULL, declarations stay on the line
        }
        if ("SET".equals(upper) && "UPDATE".equals(p)) {
            return true;
        }
        if ("INTO".equals(upper) && ("INSERT".equals(p) || "MERGE".equals(p) || "COLLECT".equals(p))) {
            return true;
        }
        if ("WHEN".equals(upper) && ("CASE".equals(p) || "EXCEPTION".equals(p))) {
            return false;
        }
        if ("SELECT".equals(upper) && ("AS".equals(p) || "INSERT".equals(p))) {
            return false;
        }
        return "EXIT".equals(p) || "CONTINUE".equals(p) || "DELETE".equals(p) && "FROM".equals(upper) || "UNION".equals(p)
                || "END".equals(p);
    }

    /**
     * There is no space around '.', '@' and '%', after '(' or ':', or before ')', ',' and ';'.
     */
    private static boolean space(LexerToken prior, LexerToken t) {
        String p = prior.content;
        String c = t.content;
        if (".".equals(p) || ".".equals(c) || "(".equals(p) || ")".equals(c) || ",".equals(c) || ";".equals(c) || "@".equals(c)
                || "@".equals(p) || ":".equals(p) || "%".equals(c) || "%".equals(p)) {
            return false;
        }
        if ("(".equals(c)) {
            // Before '(', the space is dropped after an identifier that is not a keyword, and
            // after VARCHAR2, NUMBER and CHAR. This gives "count(x)" and "VARCHAR2(10)" but "IN
            // (1, 2)". Any other token before '(', such as '=', keeps the space.
            return prior.type != Token.IDENTIFIER || KEYWORDS.contains(p.toUpperCase()) && !"VARCHAR2".equalsIgnoreCase(p)
                    && !"NUMBER".equalsIgnoreCase(p) && !"CHAR".equalsIgnoreCase(p);
        }
        return true;
    }

    private static String changeCase(String s, Case c) {
        if (c == null) {
            return s;
        }
        switch (c) {
        case UPPER:
            return s.toUpperCase();
        case lower:
            return s.toLowerCase();
        case InitCap:
            // Only the first character is raised and the rest lowered, so "eMP_name" becomes
            // "Emp_name".
            return s.isEmpty() ? s : Character.toUpperCase(s.charAt(0)) + s.substring(1).toLowerCase();
        default:
            return s;
        }
    }
}
