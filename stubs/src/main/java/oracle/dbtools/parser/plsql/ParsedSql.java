// Stand-in for the SQL parser library's parse result of SQL and PL/SQL text.
package oracle.dbtools.parser.plsql;

import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;

/** SQL or PL/SQL text parsed with {@link SqlEarley} from the root symbol sql_statements. */
public class ParsedSql extends Parsed {
    public ParsedSql(String input) {
        super(input, Lexer.parse(input), SqlEarley.getInstance(), "sql_statements");
    }

    /** The parse tree. */
    public ParseNode parse() {
        return getRoot();
    }
}
