/*
 * Suggests values for an instance position option by reading the distinct ORABCTAB_INST_ID$ values
 * stored in the table the user named in the table name option. With a bind prefix it lists context
 * variables instead. The table option is split into schema and table at the period located by
 * BICStubs.findUnquotedPeriod. When there is no such period, the connection's current schema is
 * used. Errors are written to the context output, and the candidates gathered so far are returned.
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
import oracle.dbtools.sqlcl.commands.blockchain.BICOptions;
import oracle.dbtools.sqlcl.commands.blockchain.BICStubs;
import oracle.dbtools.sqlcl.commands.blockchain.Messages;

public class InstancePosCompleter  implements SemanticCompleter {

    @Override
    public List<CompletionItem> complete(String prefix, ScriptRunnerContext ctx, Map<String, Object> transformedOptionsMap) {
        LinkedList<CompletionItem> ret = new LinkedList<CompletionItem>();
        if(prefix.startsWith("\":") || prefix.startsWith(":")) { // if prefix starts with bind var char
            List<String> list = new ArrayList<String>(ctx.getVarMap().keySet());
            for(String l : list) {
                ret.add(new CompletionItem("\":"+l+"\"", Type.USER));
            }
        } else {
            // Without a table name there is nothing to query, so no candidates are offered and the
            // connection is not touched.
            if (!transformedOptionsMap.containsKey(BICOptions.tableName_blockchain_req.getId().toString())) { // if table name option is not given by user
                return ret;
            }
            // The option is looked up by the id of tableName_blockchain_req as a string; a result
            // of -1 means no period outside quotes was found.
            int dotIndex = BICStubs.findUnquotedPeriod((String)transformedOptionsMap.get(BICOptions.tableName_blockchain_req.getId().toString()));
            String schemaName = null;
            String tableName = null;
            try {
                if (dotIndex == -1) { // no schema name specified in table name option
                    // With no schema given, the table name is used as given and the current
                    // schema of the connection is used.
                    tableName = (String)transformedOptionsMap.get(BICOptions.tableName_blockchain_req.getId().toString());
                    schemaName = ctx.getCurrentConnection().getSchema(); // find schema name using current connection
                } else { // schema name specified in table name option
                    String tempSchema = (String)transformedOptionsMap.get(BICOptions.tableName_blockchain_req.getId().toString());
                    String tempTable = (String)transformedOptionsMap.get(BICOptions.tableName_blockchain_req.getId().toString());
                    // For HR.EMP the dot is at index 2, so the schema is HR and the table is EMP,
                    // each kept as typed, including any quotes.
                    schemaName = (containsRequiredCharacters(tempSchema.substring(0, dotIndex)))? tempSchema.substring(0, dotIndex) : tempSchema.substring(0, dotIndex);
                    tableName = (containsRequiredCharacters(tempTable.substring(dotIndex+1)))? tempTable.substring(dotIndex+1,tempTable.length()) : tempTable.substring(dotIndex+1);
                }
                // enquoteIdentifier with alwaysQuote false leaves a simple identifier such as EMP
                // as it is and passes through a name already in double quotes. Other names are
                // wrapped in double quotes, so names with special characters reach the SQL as
                // quoted identifiers.
                try (Statement stmt = ctx.getCurrentConnection().createStatement(); // query to fetch distinct instance position
                    ResultSet rs = stmt.executeQuery("select distinct ORABCTAB_INST_ID$ from "+stmt.enquoteIdentifier(schemaName, false)+"."+stmt.enquoteIdentifier(tableName, false))) {
                    while (rs.next()) {
                        ret.add(new CompletionItem(rs.getString(1), Type.USER));
                    }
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
     * True when the name has any listed punctuation or both lower and upper case letters, so
     * my_tab and Emp give true while EMP gives false.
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
