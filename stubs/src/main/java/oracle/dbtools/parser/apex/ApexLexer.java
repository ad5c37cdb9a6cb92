// Stand-in for the parser library's lexer of APEX application exports.
package oracle.dbtools.parser.apex;

import java.util.List;

import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;

/** Lexes APEX export text; it uses the SQL lexer's token rules. */
public class ApexLexer {
    private ApexLexer() {
    }

    public static List<LexerToken> parse(String input) {
        return Lexer.parse(input);
    }
}
