// Stand-in for the maker's driver SQL lexer: splits SQL text into identifiers, numbers, quoted
// strings and operators; white space and comments are dropped.
package oracle.jdbc.driver.parser;

import java.util.ArrayList;
import java.util.List;

public final class Lexer {

    private Lexer() {
    }

    public static List<LexerToken> parse(String sql) {
        List<LexerToken> out = new ArrayList<>();
        int n = sql.length();
        int i = 0;
        while (i < n) {
            char c = sql.charAt(i);
            int start = i;
            if (Character.isWhitespace(c)) {
                i++;
            } else if (c == '-' && i + 1 < n && sql.charAt(i + 1) == '-') {
                int e = sql.indexOf('\n', i);
                i = e < 0 ? n : e;
            } else if (c == '/' && i + 1 < n && sql.charAt(i + 1) == '*') {
                int e = sql.indexOf("*/", i + 2);
                i = e < 0 ? n : e + 2;
            } else if (c == '\'' || c == '"') {
                i++;
                while (i < n) {
                    if (sql.charAt(i) == c) {
                        if (i + 1 < n && sql.charAt(i + 1) == c) {
                            i += 2;
                            continue;
                        }
                        i++;
                        break;
                    }
                    i++;
                }
                out.add(new LexerToken(sql.substring(start, i), start, i, c == '\'' ? Token.QUOTED_STRING : Token.DQUOTED_STRING));
            } else if (Character.isDigit(c) || (c == '.' && i + 1 < n && Character.isDigit(sql.charAt(i + 1)))) {
                while (i < n && (Character.isDigit(sql.charAt(i)) || sql.charAt(i) == '.')) {
                    i++;
                }
                if (i < n && (sql.charAt(i) == 'e' || sql.charAt(i) == 'E')) {
                    int j = i + 1;
                    if (j < n && (sql.charAt(j) == '+' || sql.charAt(j) == '-')) {
                        j++;
                    }
                    if (j < n && Character.isDigit(sql.charAt(j))) {
                        i = j;
                        while (i < n && Character.isDigit(sql.charAt(i))) {
                            i++;
                        }
                    }
                }
                out.add(new LexerToken(sql.substring(start, i), start, i, Token.DIGITS));
            } else if (Character.isLetter(c) || c == '_') {
                while (i < n && (Character.isLetterOrDigit(sql.charAt(i)) || "_$#".indexOf(sql.charAt(i)) >= 0)) {
                    i++;
                }
                out.add(new LexerToken(sql.substring(start, i), start, i, Token.IDENTIFIER));
            } else {
                i++;
                if (i < n && ("<>".equals(sql.substring(start, i + 1)) || "<=".equals(sql.substring(start, i + 1))
                        || ">=".equals(sql.substring(start, i + 1)) || "!=".equals(sql.substring(start, i + 1))
                        || "||".equals(sql.substring(start, i + 1)) || ":=".equals(sql.substring(start, i + 1)))) {
                    i++;
                }
                out.add(new LexerToken(sql.substring(start, i), start, i, Token.OPERATION));
            }
        }
        return out;
    }
}
