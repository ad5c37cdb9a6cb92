/*
 * Converts a GRANT statement into the matching REVOKE by editing lexer tokens in a copy of the
 * text. GRANT becomes revoke, TO becomes from, and a WITH GRANT OPTION clause is removed along
 * with the whitespace before it. getDropSql drives the rewrite, and the helpers recognise the
 * three-word clause and find its character range.
 */
package oracle.dbtools.extension.project.commands.stage.generators;

import java.util.List;

import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Token;

class GrantDropGenerator {

    private GrantDropGenerator() {}

    /**
     * Example: GRANT SELECT ON T TO U WITH GRANT OPTION; becomes revoke SELECT ON T from U;. Token
     * offsets refer to normalizedSql, which the builder starts out equal to.
     */
    static String getDropSql(String grantSql) {
        String normalizedSql = grantSql.trim();
        List<LexerToken> tokens = Lexer.parse(normalizedSql);
        StringBuilder dropsql = new StringBuilder(normalizedSql);

        // Walk backwards so earlier token offsets stay valid after edits
        for (int index = tokens.size() - 1; index >= 0; index--) {
            LexerToken token = tokens.get(index);
            // The clause's OPTION and GRANT tokens are visited before WITH. GRANT is skipped by
            // isGrantOptionGrant, so the text of the deleted range is still unchanged when WITH
            // deletes it.
            if (isGrantOption(tokens, index)) {
                dropsql.delete(grantOptionStart(normalizedSql, token), grantOptionEnd(tokens, index));
            } else if (token.type == Token.IDENTIFIER && token.content.equalsIgnoreCase("to")) {
                dropsql.replace(token.begin, token.end, "from");
            } else if (token.type == Token.IDENTIFIER && token.content.equalsIgnoreCase("grant")
                    && !isGrantOptionGrant(tokens, index)) {
                dropsql.replace(token.begin, token.end, "revoke");
            }
        }

        return dropsql.toString().trim();
    }

    private static boolean isGrantOption(List<LexerToken> tokens, int withIndex) {
        return withIndex + 2 < tokens.size()
            && tokens.get(withIndex).type == Token.IDENTIFIER
            && tokens.get(withIndex).content.equalsIgnoreCase("with")
            && tokens.get(withIndex + 1).type == Token.IDENTIFIER
            && tokens.get(withIndex + 1).content.equalsIgnoreCase("grant")
            && tokens.get(withIndex + 2).type == Token.IDENTIFIER
            && tokens.get(withIndex + 2).content.equalsIgnoreCase("option");
    }

    private static boolean isGrantOptionGrant(List<LexerToken> tokens, int grantIndex) {
        return grantIndex > 0
            && grantIndex + 1 < tokens.size()
            && tokens.get(grantIndex - 1).type == Token.IDENTIFIER
            && tokens.get(grantIndex - 1).content.equalsIgnoreCase("with")
            && tokens.get(grantIndex).type == Token.IDENTIFIER
            && tokens.get(grantIndex).content.equalsIgnoreCase("grant")
            && tokens.get(grantIndex + 1).type == Token.IDENTIFIER
            && tokens.get(grantIndex + 1).content.equalsIgnoreCase("option");
    }

    private static int grantOptionStart(String sql, LexerToken withToken) {
        int start = withToken.begin;
        // Backs up over the whitespace before WITH so no stray space is left before the semicolon
        // or the end.
        while (start > 0 && Character.isWhitespace(sql.charAt(start - 1))) {
            start--;
        }
        return start;
    }

    private static int grantOptionEnd(List<LexerToken> tokens, int withIndex) {
        LexerToken optionToken = tokens.get(withIndex + 2);
        // When a semicolon follows OPTION, the range ends at it, which removes any space in
        // between and keeps the semicolon.
        if (withIndex + 3 < tokens.size()
            && tokens.get(withIndex + 3).type == Token.OPERATION
            && tokens.get(withIndex + 3).content.equals(";")) {
            return tokens.get(withIndex + 3).begin;
        }
        return optionToken.end;
    }
}
