// Stand-in for the SQL parser library's lexical token.
package oracle.dbtools.parser;

import java.util.ArrayList;
import java.util.List;

/**
 * One token of the input: its text, its character span [begin, end) and its kind.
 */
public class LexerToken {
    public String content;
    public int begin;
    public int end;
    public Token type;
    /** Zero-based line of the first character (set by the lexer). */
    public int line;

    public LexerToken(String content, int begin, int end, Token type) {
        this.content = content;
        this.begin = begin;
        this.end = end;
        this.type = type;
    }

    /** Significant tokens only (no white space, comments or macro directives). */
    public static List<LexerToken> parse(String input) {
        return Lexer.parse(input);
    }

    /** All tokens, white space and comments included, when keepWSandCOMMENTS is set. */
    public static List<LexerToken> parse(String input, boolean keepWSandCOMMENTS) {
        return Lexer.parse(input, keepWSandCOMMENTS);
    }

    public static List<LexerToken> parse(String input, boolean keepWSandCOMMENTS, int flags) {
        List<LexerToken> src = new ArrayList<>();
        List<LexerToken> full = new ArrayList<>();
        Lexer.lex(input, flags, src, full);
        return keepWSandCOMMENTS ? full : src;
    }

    /** True for the tokens that are not white space, comments or macro directives. */
    public boolean isSignificant() {
        return type != Token.WS && type != Token.COMMENT && type != Token.LINE_COMMENT && type != Token.MACRO_SKIP;
    }

    /**
     * Lexical equality of two texts: the same significant tokens, names compared ignoring case
     * (quoted names and literals exactly).
     */
    public static boolean equals(String s1, String s2) {
        if (s1 == null || s2 == null) {
            return s1 == s2;
        }
        return equals(Lexer.parse(s1), Lexer.parse(s2));
    }

    public static boolean equals(List<LexerToken> src1, List<LexerToken> src2) {
        if (src1.size() != src2.size()) {
            return false;
        }
        for (int i = 0; i < src1.size(); i++) {
            if (!src1.get(i).sameAs(src2.get(i))) {
                return false;
            }
        }
        return true;
    }

    /**
     * True when the two token lists have the same length and differ in at most one token, the one
     * at position pos.
     */
    public static boolean matchOneException(List<LexerToken> src1, List<LexerToken> src2, int pos) {
        if (src1.size() != src2.size()) {
            return false;
        }
        for (int i = 0; i < src1.size(); i++) {
            if (i != pos && !src1.get(i).sameAs(src2.get(i))) {
                return false;
            }
        }
        return true;
    }

    /** Position of the first occurrence of the word sequence, or -1. */
    public static int indexOf(List<LexerToken> src, String... words) {
        for (int i = 0; i + words.length <= src.size(); i++) {
            boolean match = true;
            for (int j = 0; j < words.length; j++) {
                if (!src.get(i + j).matches(words[j])) {
                    match = false;
                    break;
                }
            }
            if (match) {
                return i;
            }
        }
        return -1;
    }

    public static boolean contains(List<LexerToken> src, String... words) {
        return 0 <= indexOf(src, words);
    }

    /** Case-insensitive comparison with a word, except for quoted tokens. */
    public boolean matches(String word) {
        if (word == null) {
            return false;
        }
        if (type == Token.QUOTED_STRING || type == Token.DQUOTED_STRING) {
            return content.equals(word);
        }
        return content.equalsIgnoreCase(word);
    }

    private boolean sameAs(LexerToken other) {
        if (type != other.type) {
            return false;
        }
        return matches(other.content);
    }

    @Override
    public String toString() {
        return begin + " [" + end + ") " + type + " " + content;
    }
}
