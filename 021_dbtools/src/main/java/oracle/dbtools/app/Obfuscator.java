package oracle.dbtools.app;

import java.nio.charset.StandardCharsets;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import javax.crypto.KeyGenerator;
import javax.crypto.Mac;
import javax.crypto.SecretKey;

import oracle.dbtools.arbori.MaterializedPredicate;
import oracle.dbtools.arbori.Program;
import oracle.dbtools.arbori.SqlProgram;
import oracle.dbtools.arbori.Tuple;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.parser.ParseNode;
import oracle.dbtools.parser.Token;
import oracle.dbtools.parser.plsql.LazyNode;
import oracle.dbtools.parser.plsql.SyntaxError;
import oracle.dbtools.util.Service;

/**
 * Replaces local identifiers by obfuscated names.
 * <p>
 * Variables of the same name in different scopes get different names, since
 * the obfuscated name is derived from the identifier together with its scope.
 * The names are Base64 encoded HMACs, shortened to at most 30 characters and quoted.
 */
public class Obfuscator extends Rewrite {
    private static final String OBFUSCATION_ALGORITHM = "HmacSHA256";
    private static final int MAX_OBFUSCATED_NAME_LENGTH = 30;

    private int varCnt = 0;
    private int changeCnt = 0;
    /**
     * One random key per JVM, so the same identifier gets different names in different runs and
     * the same name within one run.
     */
    static SecretKey obfuscationKey = null;
    
    static final String path = "/oracle/dbtools/app/";
    
    static {
        try {
            KeyGenerator keygen = KeyGenerator.getInstance(OBFUSCATION_ALGORITHM);
            obfuscationKey = keygen.generateKey();
        } catch (Exception e) { }
    }
    
    static SqlProgram programInstance = null;
    
    /** Obfuscate the given set of files
    *
    * @param fileExtensions to include in recursive search, eg "sql"
    */
    public Obfuscator(Set<String> fileExtensions) {
       super(fileExtensions);
    }
    
    /** Transform a single identifier to a newly generated name, unique for each scoped identifier
     *
     * @param input identifier
     * @return obfuscated name
     */
    private static String rename(String input) {
        if (obfuscationKey == null)
            throw new AssertionError("Unable to initialize obfuscation key");
        try {
            Mac mac = Mac.getInstance(OBFUSCATION_ALGORITHM);
            mac.init(obfuscationKey);

            String output64 = Base64.getEncoder().encodeToString(mac.doFinal(input.getBytes(StandardCharsets.UTF_8)));
            // Base64 of a 32-byte HMAC is 44 characters; keeping 30 swaps the first character for
            // the last to keep some of the truncated tail.
            if (MAX_OBFUSCATED_NAME_LENGTH < output64.length()) { // shorten the name
                char last = output64.charAt(output64.length()-1); // the last character replaces the first one
                output64 = last + output64.substring(1, MAX_OBFUSCATED_NAME_LENGTH); 
            }
            return '\"' + output64 + '\"'; // quoted identifier
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    @Override
    public String transform(String input, List<LexerToken> src, LazyNode notUsed) {
        try {
        	if (programInstance == null) {
        		programInstance = new SqlProgram(Service.readFile(Obfuscator.class, path + "vars.prg"));
        		Program.debug = false;
        	}
            Map<String, MaterializedPredicate> predicateVectors = programInstance.run(input, null);

            Map<Long, String> substitutions = new TreeMap<>();

            MaterializedPredicate symbols = predicateVectors.get("\"var entry in scope\"");
            changeCnt += symbols.cardinality();
            HashMap<String, String> renamed = new HashMap<>();
            for (Tuple tu : symbols.getTuples()) {
                ParseNode scope = symbols.getAttribute(tu, "scope");
                ParseNode entry = symbols.getAttribute(tu, "entry");
                LexerToken t = src.get(entry.from);
                // Scope start and end offsets are appended, e.g. "x12,40", so the same name in two
                // scopes hashes differently.
                String scopedName = t.content + scope.from + "," + scope.to;
                String obfuscatedName = rename(scopedName);
                // Keyed by lower-case name only; when the same name appears in several scopes, the
                // last one wins for macro substitution.
                renamed.put(t.content.toLowerCase(), obfuscatedName);
                substitutions.put(Service.lPair(t.begin, t.end), obfuscatedName);
            }
            varCnt += renamed.size();

            // Re-lexing with the extra flag keeps tokens such as MACRO_SKIP that the source list
            // does not carry.
            List<LexerToken> fullSrc = LexerToken.parse(input, true);
            for (LexerToken t : fullSrc) {
                if (t.type == Token.MACRO_SKIP)
                    addMore(substitutions, t, renamed);
            }

            StringBuilder output = new StringBuilder();
            int priorLexPos = 0; // first token to be processed
            // TreeMap keys are ordered by packed begin/end pairs, so the text is rebuilt left to
            // right; overlapping ranges would corrupt the output.
            for (long l : substitutions.keySet()) {
                int x = Service.lX(l);
                int y = Service.lY(l);
                String newName = substitutions.get(l);
                output.append(input.substring(priorLexPos, x));
                priorLexPos = y; // skip the old token
                output.append(newName); // rewrite symbol
            }
            output.append(input.substring(priorLexPos));
            return output.toString();
        } catch (SyntaxError e) {
            throw e;
        } catch (AssertionError e) {
            System.err.println(e.getMessage());
            return null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** Substitute symbols in macros.
     *
     * @param substitutions map to extend
     * @param macroT macro token
     * @param renamed old to new name
     */
    private void addMore(Map<Long, String> substitutions, LexerToken macroT, HashMap<String, String> renamed) {
        String code = macroT.content;

        // Texts shorter than six characters, including a bare "$ELSE", are skipped so the
        // substring calls cannot fail.
        if (code.length() < "$ELSIF".length())
            return;
        if ("$ELSIF".equalsIgnoreCase(code.substring(0, "$ELSIF".length())))
            code = code.substring("$ELSIF".length());
        else if ("$ELSE".equalsIgnoreCase(code.substring(0, "$ELSE".length())))
            code = code.substring("$ELSE".length());
        List<LexerToken> src = LexerToken.parse(code);
        for (LexerToken t : src) {
            String newName = renamed.get(t.content.toLowerCase());
            if (newName != null) {
                // Offsets are shifted by the stripped directive length plus the macro start,
                // giving positions in the whole input.
                substitutions.put(Service.lPair(macroT.content.length() - code.length() + macroT.begin + t.begin, macroT.content.length() - code.length() + macroT.begin + t.end), newName);
            }
        }
    }

    @Override
    protected String found() {
        return "found " + varCnt + " symbols, ";
    }

    @Override
    protected String changed() {
        return "obfuscated " + changeCnt + " instances";
    }
}
