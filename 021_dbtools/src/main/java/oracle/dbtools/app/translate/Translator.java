/*
 * Translates SQL text by running a compiled Arbori program over its parse tree and applying the
 * substitutions that program records. The static run compiles the program once into a shared
 * instance, then lexes and parses the input, creates a fresh Substitutions for that parse,
 * evaluates the program against it, and returns the transformed text.
 */
package oracle.dbtools.app.translate;

import java.util.List;
import java.util.Map;

import oracle.dbtools.arbori.MaterializedPredicate;
import oracle.dbtools.arbori.Program;
import oracle.dbtools.parser.Earley;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Parsed;
import oracle.dbtools.parser.Substitutions;
import oracle.dbtools.parser.plsql.SqlEarley;
import oracle.dbtools.util.Service;

/**
 * Create a Translator to translate a piece of Oracle SQL text to mysql text.
 * 
 * To run:
 * 1. Create an instance, with an Arbori program in text form.
 * 2. From a SQL text(String) obtain LexerToken's by LexerToken.parse(input).
 * 3. obtain a Parse instance.
 *  
 */
public class Translator extends Program {
    public Translator(String arboriProgram, Earley dialectParser) throws Exception {
        super(dialectParser);
        compile(arboriProgram);
    }
    /**
     * Created on the first static run and reused afterwards, so later calls ignore the
     * arboriProgram and earley passed to the constructor.
     */
    public static Translator programInstance = null;
    private Parsed target;

    public static String run(String input, String arboriProgram, Earley earley, int lexerFlags) throws Exception {
        if (programInstance == null)
            programInstance = new Translator(arboriProgram, earley);

        // The instance itself is passed as the callback given to eval.
        programInstance.run(input, programInstance, earley, lexerFlags);

        return programInstance.replacements.transformInput();
    }
    public  Parsed getParsedTarget() {
        return target;
    }

    public Map<String, MaterializedPredicate> run(String input, Object callback, Earley earley, int lexerFlags)  throws Exception {
        List<LexerToken> src = LexerToken.parse(input, false, lexerFlags);
        // Each call replaces target and replacements, so getParsedTarget and transformInput
        // reflect only the latest input.
        target = new Parsed(input, src, earley, (String)null);
        replacements = new Substitutions(target);
        // This sets a static field on ParseNode, so it affects every ParseNode user in the
        // process, not only this translator.
        ParseNode.ignoreMarkers = "____";
        // create the relations
        Map<String, MaterializedPredicate> predicateVectors = eval(target, callback);	

        return predicateVectors;
    }
    
    public Substitutions replacements = null;

    public static void main(String[] args) throws Exception {
        String input = Service.readFile("C:/Users/someuser/git/dbtools-commons/common/src/test/resources/oracle/dbtools/app/translate/input.sql");
        String translatePrgText = Service.readFile(Translator.class, "Oracle2MySql.arbori");
        String output = run(input, translatePrgText, SqlEarley.getInstance(), 1087);
        System.out.println(output);
    }
}
