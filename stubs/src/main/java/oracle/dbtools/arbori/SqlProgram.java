// Stand-in for the rule engine's program over SQL and PL/SQL text.
package oracle.dbtools.arbori;

import java.util.List;
import java.util.Map;

import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.plsql.SqlEarley;

/** A rule {@link Program} that parses its input with {@link SqlEarley}. */
public class SqlProgram extends Program {

    public SqlProgram(String program) throws ScriptException, java.io.IOException {
        this(program, null, null, null, false);
    }

    /**
     * @param program rule program text
     * @param callback object whose methods the rules ending in "->" call
     * @param parser parser to use, SqlEarley when null
     * @param rootSymbols root symbols of the input, "sql_statements" when null
     * @param debug print the relations after each run
     */
    public SqlProgram(String program, Object callback, Earley parser, String[] rootSymbols, boolean debug) throws ScriptException {
        super(parser != null ? parser : SqlEarley.getInstance(), callback);
        this.rootSymbols = rootSymbols != null ? rootSymbols : new String[] { "sql_statements" };
        this.debugRun = debug;
        compile(program, callback);
    }

    private final String[] rootSymbols;
    private final boolean debugRun;
    private Parsed lastParsed;

    /** Lexes and parses the input and evaluates the program on it. */
    public Map<String, MaterializedPredicate> run(String input, Object callback) {
        List<LexerToken> src = Lexer.parse(input);
        lastParsed = new Parsed(input, src, parser, rootSymbols);
        Map<String, MaterializedPredicate> ret = eval(lastParsed, callback);
        if (debugRun) {
            for (MaterializedPredicate p : ret.values()) {
                System.out.println(p);
            }
        }
        return ret;
    }

    /** The parse of the last run. */
    public Parsed getParsed() {
        return lastParsed;
    }
}
