// Stand-in for the SQL parser library's lexer.
package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * SQL and PL/SQL lexer: white space, comments, strings (incl. q'[..]' and N'..'), quoted names,
 * numbers, names, operators and conditional compilation directives ($IF .. $THEN etc.).
 * Unterminated strings and comments come out as {@link Token#INCOMPLETE}.
 */
public class Lexer {

    /** Multi-character operators, longest first. */
    private static final String[] OPERATORS = { "||", ":=", "=>", "<=", ">=", "<>", "!=", "^=", "~=", "**", "..", "<<", ">>" };

    public Lexer() {
    }

    /** Significant tokens of the input. */
    public List<LexerToken> doParse(String input) {
        return parse(input);
    }

    /**
     * Lexes the input into the significant tokens (src) and all tokens (fullSrc).
     *
     * @param input text
     * @param flags lexer options (kept for signature compatibility; the lexer accepts both
     *            Oracle and MySQL quoting)
     * @param terminator unused
     * @param src receives the significant tokens
     * @param fullSrc receives every token
     * @param cancelled optional cancellation check, consulted once per token
     */
    public void doParse(String input, int flags, String terminator, ArrayList<LexerToken> src,
            ArrayList<LexerToken> fullSrc, BooleanSupplier cancelled) throws ParsingCancelled {
        List<LexerToken> all = new ArrayList<>();
        lex(input, flags, null, all);
        for (LexerToken t : all) {
            if (cancelled != null && cancelled.getAsBoolean()) {
                throw new ParsingCancelled();
            }
            if (fullSrc != null) {
                fullSrc.add(t);
            }
            if (src != null && t.isSignificant()) {
                src.add(t);
            }
        }
    }

    public static List<LexerToken> parse(String input) {
        return parse(input, false);
    }

    public static List<LexerToken> parse(String input, boolean keepWSandCOMMENTS) {
        List<LexerToken> src = new ArrayList<>();
        List<LexerToken> full = new ArrayList<>();
        lex(input, 0, src, full);
        return keepWSandCOMMENTS ? full : src;
    }

    /** Tokens of the input lexed with the given options (see doParse). */
    public static List<LexerToken> parse(String input, boolean keepWSandCOMMENTS, int flags) {
        return LexerToken.parse(input, keepWSandCOMMENTS, flags);
    }

    /** The token of a full token list that covers the character offset, or null. */
    public static LexerToken getTokenAtCharOffset(List<LexerToken> fullSrc, int offset) {
        int lo = 0;
        int hi = fullSrc.size() - 1;
        while (lo <= hi) {
            int mid = (lo + hi) >>> 1;
            LexerToken t = fullSrc.get(mid);
            if (offset < t.begin) {
                hi = mid - 1;
            } else if (t.end <= offset) {
                lo = mid + 1;
            } else {
                return t;
            }
        }
        return null;
    }

    static void lex(String input, int flags, List<LexerToken> src, List<LexerToken> full) {
        if (input == null) {
            return;
        }
        int n = input.length();
        int pos = 0;
        int line = 0;
        while (pos < n) {
            char c = input.charAt(pos);
            int start = pos;
            Token type;
            if (Character.isWhitespace(c)) {
                while (pos < n && Character.isWhitespace(input.charAt(pos))) {
                    pos++;
                }
                type = Token.WS;
            } else if (c == '-' && input.startsWith("--", pos)) {
                pos = lineEnd(input, pos);
                type = Token.LINE_COMMENT;
            } else if (c == '/' && input.startsWith("/*", pos)) {
                int e = input.indexOf("*/", pos + 2);
                if (e < 0) {
                    pos = n;
                    type = Token.INCOMPLETE;
                } else {
                    pos = e + 2;
                    type = Token.COMMENT;
                }
            } else if (isQQuote(input, pos)) {
                int q = input.charAt(pos) == '\'' ? pos : input.indexOf('\'', pos);
                char open = input.charAt(q + 1);
                char close = closing(open);
                int e = input.indexOf(close + "'", q + 2);
                if (e < 0) {
                    pos = n;
                    type = Token.INCOMPLETE;
                } else {
                    pos = e + 2;
                    type = Token.QUOTED_STRING;
                }
            } else if (c == '\'' || ((c == 'n' || c == 'N') && pos + 1 < n && input.charAt(pos + 1) == '\'')) {
                pos = c == '\'' ? pos + 1 : pos + 2;
                type = Token.INCOMPLETE;
                while (pos < n) {
                    if (input.charAt(pos) == '\'') {
                        if (pos + 1 < n && input.charAt(pos + 1) == '\'') {
                            pos += 2;
                            continue;
                        }
                        pos++;
                        type = Token.QUOTED_STRING;
                        break;
                    }
                    pos++;
                }
            } else if (c == '"' || c == '`') {
                int e = input.indexOf(c, pos + 1);
                if (e < 0) {
                    pos = n;
                    type = Token.INCOMPLETE;
                } else {
                    pos = e + 1;
                    type = c == '"' ? Token.DQUOTED_STRING : Token.BQUOTED_STRING;
                }
            } else if (Character.isDigit(c) || (c == '.' && pos + 1 < n && Character.isDigit(input.charAt(pos + 1)))) {
                while (pos < n && Character.isDigit(input.charAt(pos))) {
                    pos++;
                }
                if (pos + 1 < n && input.charAt(pos) == '.' && Character.isDigit(input.charAt(pos + 1))) {
                    pos++;
                    while (pos < n && Character.isDigit(input.charAt(pos))) {
                        pos++;
                    }
                } else if (pos < n && input.charAt(pos) == '.' && !(pos + 1 < n && input.charAt(pos + 1) == '.')
                        && start < pos) {
                    pos++; // "1." is a number
                }
                if (pos + 1 < n && (input.charAt(pos) == 'e' || input.charAt(pos) == 'E')
                        && (Character.isDigit(input.charAt(pos + 1))
                                || (pos + 2 < n && (input.charAt(pos + 1) == '+' || input.charAt(pos + 1) == '-')
                                        && Character.isDigit(input.charAt(pos + 2))))) {
                    pos += 2;
                    while (pos < n && Character.isDigit(input.charAt(pos))) {
                        pos++;
                    }
                }
                type = Token.DIGITS;
            } else if (c == '$' && pos + 1 < n && Character.isLetter(input.charAt(pos + 1))) {
                pos = macroEnd(input, pos);
                type = Token.MACRO_SKIP;
            } else if (isNameStart(c)) {
                while (pos < n && isNamePart(input.charAt(pos))) {
                    pos++;
                }
                type = Token.IDENTIFIER;
            } else {
                pos++;
                for (String op : OPERATORS) {
                    if (input.startsWith(op, start)) {
                        pos = start + op.length();
                        break;
                    }
                }
                type = Token.OPERATION;
            }
            LexerToken t = new LexerToken(input.substring(start, pos), start, pos, type);
            t.line = line;
            for (int i = start; i < pos; i++) {
                if (input.charAt(i) == '\n') {
                    line++;
                }
            }
            if (full != null) {
                full.add(t);
            }
            if (src != null && t.isSignificant()) {
                src.add(t);
            }
        }
    }

    private static int lineEnd(String input, int pos) {
        int e = input.indexOf('\n', pos);
        if (e < 0) {
            return input.length();
        }
        if (0 < e && input.charAt(e - 1) == '\r') {
            e--;
        }
        return e;
    }

    /** Conditional compilation: $IF/$ELSIF up to and including $THEN, $ERROR up to $END, else the directive word. */
    private static int macroEnd(String input, int pos) {
        int e = pos + 1;
        while (e < input.length() && isNamePart(input.charAt(e))) {
            e++;
        }
        String word = input.substring(pos, e).toUpperCase();
        String until = null;
        if (word.equals("$IF") || word.equals("$ELSIF")) {
            until = "$THEN";
        } else if (word.equals("$ERROR")) {
            until = "$END";
        }
        if (until != null) {
            int u = input.toUpperCase().indexOf(until, e);
            if (0 <= u) {
                return u + until.length();
            }
            return input.length();
        }
        return e;
    }

    private static boolean isQQuote(String input, int pos) {
        int p = pos;
        char c = input.charAt(p);
        if (c == 'n' || c == 'N') {
            p++;
        }
        if (p + 2 >= input.length()) {
            return false;
        }
        c = input.charAt(p);
        if (!(c == 'q' || c == 'Q') || input.charAt(p + 1) != '\'') {
            return false;
        }
        if (0 < pos && isNamePart(input.charAt(pos - 1))) {
            return false;
        }
        return !Character.isWhitespace(input.charAt(p + 2));
    }

    private static char closing(char open) {
        switch (open) {
        case '[':
            return ']';
        case '{':
            return '}';
        case '(':
            return ')';
        case '<':
            return '>';
        default:
            return open;
        }
    }

    static boolean isNameStart(char c) {
        return Character.isLetter(c) || c == '_';
    }

    static boolean isNamePart(char c) {
        return Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#';
    }
}
