/*
 * Offers completion candidates for an immutable table name. When the typed prefix begins a bind
 * reference, it offers bind variable names. Otherwise it offers every schema-qualified table
 * listed in ALL_IMMUTABLE_TABLES on the current connection. Each row's schema and table names go
 * through containsRequiredCharacters to decide how they are quoted. Query failures are reported to
 * the context output rather than thrown.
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
import oracle.dbtools.app.CompletionItem.Type;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;
import oracle.dbtools.sqlcl.commands.blockchain.BICException;
import oracle.dbtools.sqlcl.commands.blockchain.Messages;

public class ImmutableTableNameCompleter  implements SemanticCompleter {

    @Override
    public List<CompletionItem> complete(String prefix,ScriptRunnerContext ctx, Map<String, Object> transformedOptionsMap) {
        LinkedList<CompletionItem> ret = new LinkedList<CompletionItem>();
        // Either form of bind prefix yields one candidate per variable known to the context, each
        // written as ":name" inside double quotes, and no database query runs in this branch.
        if(prefix.startsWith("\":") || prefix.startsWith(":")) { // if prefix starts with bind var char
            List<String> list = new ArrayList<String>(ctx.getVarMap().keySet());
            for(String l : list) {
                ret.add(new CompletionItem("\":"+l+"\"", Type.USER));
            }
        } else {
            try (Statement stmt = ctx.getCurrentConnection().createStatement();
                ResultSet rs = stmt.executeQuery("select schema_name, table_name from ALL_IMMUTABLE_TABLES");) {
                while (rs.next()) {
                    String schemaNameModified = rs.getString(1);
                    String tableNameModified = rs.getString(2);
			//Handling table names having special characters
                        if(containsRequiredCharacters(schemaNameModified)) {
                            // The whole candidate is wrapped in one pair of double quotes, so a
                            // name that needs quoting gets doubled quotes inside it: schema my-s
                            // with table EMP becomes """my-s"".EMP", while HR and EMP give
                            // "HR.EMP".
                            schemaNameModified="\"\"\""+ schemaNameModified +"\"\"";
                        } else {
                            schemaNameModified="\"" + schemaNameModified;
                        }
                        if(containsRequiredCharacters(tableNameModified)){
                            tableNameModified="\"\""+tableNameModified+"\"\"\"";
                        }
                        else {
                            tableNameModified=tableNameModified+"\"";
                        }
                    String tableName = schemaNameModified + "." + tableNameModified;
                    ret.add(new CompletionItem(tableName, Type.USER));
                }
            } catch (Throwable e) {
                BICException e1 = new BICException(String.format(Messages.getString("BICEXP.COMPLETER_ERROR"), e.getMessage()));
                ctx.writeln(e1.getMessage());
                return ret;
            }
        }
        return ret;
    }
	
    private static final Pattern SPECIAL_CHARACTERS_PATTERN = Pattern.compile("[~!@#$%^&*()_+{}|:\"<>?\\[\\]\\\\;',./\\-]");
    private static final Pattern LOWERCASE_PATTERN = Pattern.compile("[a-z]");
    private static final Pattern UPPERCASE_PATTERN = Pattern.compile("[A-Z]");

    /**
     * True when the name holds any listed punctuation, including underscore, dollar and hash, or
     * mixes lower and upper case letters: Emp and MY_TAB give true, EMP and emp give false.
     */
    public static Boolean containsRequiredCharacters(String name) {
         boolean hasSpecialCharacter = SPECIAL_CHARACTERS_PATTERN.matcher(name).find();
         boolean hasLowercase = LOWERCASE_PATTERN.matcher(name).find();
         boolean hasUppercase = UPPERCASE_PATTERN.matcher(name).find();
         if (hasSpecialCharacter || (hasLowercase && hasUppercase)) {
             return true;
         }
         return false;
     }
}
