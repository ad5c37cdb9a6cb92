/*
 * Completes blockchain table names by listing each schema and table from ALL_BLOCKCHAIN_TABLES, or
 * lists bind variables when the typed prefix starts with a colon. Each name is returned as a
 * schema-qualified string inside double quotes. containsRequiredCharacters decides when a part
 * also needs its own inner quotes.
 */
package oracle.dbtools.sqlcl.commands.blockchain.completers;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.regex.Pattern;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;
import oracle.dbtools.sqlcl.commands.blockchain.BICException;
import oracle.dbtools.sqlcl.commands.blockchain.Messages;

public class BlockchainTableNameCompleter implements SemanticCompleter {
    
    @Override
    public List<CompletionItem> complete(String prefix, ScriptRunnerContext ctx, Map<String, Object> transformedOptionsMap) {
        LinkedList<CompletionItem> ret = new LinkedList<CompletionItem>();
        // A prefix starting with : or ": means a bind variable is being typed, so the database is
        // not queried and each variable name from the context is offered as ":name".
        if(!prefix.startsWith("\":") && !prefix.startsWith(":")) {
  
            try (
                    Statement stmt = ctx.getCurrentConnection().createStatement();
                    ResultSet rs = stmt.executeQuery("select schema_name, table_name from ALL_BLOCKCHAIN_TABLES");
                ){
                while(rs.next()) {
                    String schemaNameModified = rs.getString( 1) ;
                    String tableNameModified = rs.getString( 2 ) ;
                    // The whole qualified name ends up inside one outer pair of quotes, and a part
                    // that needs quoting is wrapped again in doubled quotes: SCOTT and ORDERS give
                    // "SCOTT.ORDERS", while MySchema and ORDERS give """MySchema"".ORDERS".
                    schemaNameModified = containsRequiredCharacters(schemaNameModified) ? "\"\"\"" + schemaNameModified + "\"\"" : "\"" + schemaNameModified;
                    tableNameModified = containsRequiredCharacters(tableNameModified) ? "\"\"" + tableNameModified + "\"\"\"" : tableNameModified + "\"";
                    String tableName = schemaNameModified + "." + tableNameModified;
                    ret.add(new CompletionItem(tableName, CompletionItem.Type.USER));
                }
            }catch(Throwable e) {
                // Any failure while querying is printed as a completer error, and items gathered
                // before it are still returned.
                BICException e1 = new BICException(String.format(Messages.getString("BICEXP.COMPLETER_ERROR"), e.getMessage()));  
                ctx.writeln(e1.getMessage());
            }    
        } else {
            List<String> list = new ArrayList<String>(ctx.getVarMap().keySet());
            for(String l: list) {
                ret.add(new CompletionItem("\":" + l + "\"", CompletionItem.Type.USER));
            } 
        }
        return ret;
    }

    private static final Pattern SPECIAL_CHARACTERS_PATTERN = Pattern.compile("[~!@#$%^&*()_+{}|:\"<>?\\[\\]\\\\;',./\\-]");
    private static final Pattern LOWERCASE_PATTERN = Pattern.compile("[a-z]");
    private static final Pattern UPPERCASE_PATTERN = Pattern.compile("[A-Z]");

    /**
     * True when the name has one of the listed punctuation characters or mixes lower and upper
     * case. The underscore is in the list, so MY_TABLE is true, while ORDERS, orders and T1 are
     * false.
     */
    public static Boolean containsRequiredCharacters(String name) {
        boolean hasSpecialCharacter = SPECIAL_CHARACTERS_PATTERN.matcher(name).find();
        boolean hasLowercase = LOWERCASE_PATTERN.matcher(name).find();
        boolean hasUppercase = UPPERCASE_PATTERN.matcher(name).find();

        // Check if the string contains at least one of the required conditions
        if (hasSpecialCharacter || (hasLowercase && hasUppercase)) {
            return true;
        } else {
            return false;
        }
    }
}
