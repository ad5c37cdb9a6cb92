/*
 * Completes column names for the blockchain table already given on the command, or offers bind
 * variable names when the prefix starts with : or ":. The table option value is split at the index
 * from BICStubs.findUnquotedPeriod, where -1 means there is no schema part and the connection's
 * current schema is used. Surrounding double quotes are stripped from each part before both are
 * used to query ALL_TAB_COLUMNS.
 */
package oracle.dbtools.sqlcl.commands.blockchain.completers;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;
import oracle.dbtools.sqlcl.commands.blockchain.BICException;
import oracle.dbtools.sqlcl.commands.blockchain.BICOptions;
import oracle.dbtools.sqlcl.commands.blockchain.BICStubs;
import oracle.dbtools.sqlcl.commands.blockchain.Messages;

public class ColumnNameCompleter implements SemanticCompleter {

    @Override
    public List<CompletionItem> complete(String prefix, ScriptRunnerContext ctx, Map<String, Object> transformedOptionsMap) {
        LinkedList<CompletionItem> ret = new LinkedList<CompletionItem>();
        if(!prefix.startsWith("\":") && !prefix.startsWith(":")) {
            // Without a table name option nothing is queried and the list stays empty.
            if(transformedOptionsMap.containsKey(BICOptions.tableName_blockchain_req.getId().toString())) {
                int dotIndex = BICStubs.findUnquotedPeriod((String) transformedOptionsMap.get(BICOptions.tableName_blockchain_req.getId().toString()));
                String schemaName = null;
                String tableName = null;
                try {
                    if(dotIndex == -1) {
                        tableName = (String) transformedOptionsMap.get(BICOptions.tableName_blockchain_req.getId().toString());
                        schemaName = ctx.getCurrentConnection().getSchema();
                    } else {
                        String tempSchema = (String)transformedOptionsMap.get(BICOptions.tableName_blockchain_req.getId().toString());
                        String tempTable = (String)transformedOptionsMap.get(BICOptions.tableName_blockchain_req.getId().toString());
                        // For "Sales".ORDERS the dot index is 7, so the quoted schema part "Sales"
                        // becomes Sales and ORDERS is taken unchanged. Unquoted parts are passed
                        // as typed, with no case folding, so they match only if they equal the
                        // dictionary's stored case.
                        schemaName = isQuoted(tempSchema.substring(0, dotIndex)) ? tempSchema.substring(1, dotIndex - 1) : tempSchema.substring(0, dotIndex);
                        tableName = isQuoted(tempTable.substring(dotIndex + 1)) ? tempTable.substring(dotIndex + 2, tempTable.length() - 1) : tempTable.substring(dotIndex + 1);
                    }
                    
                    // names are passed as bind values rather than spliced into the query text
                    try (PreparedStatement stmt = ctx.getCurrentConnection().prepareStatement("select column_name from ALL_TAB_COLUMNS where table_name = ? and owner = ?")) {
                        stmt.setString(1, tableName);
                        stmt.setString(2, schemaName);
                        try (ResultSet rs = stmt.executeQuery()) {
                            while(rs.next()) {
                                ret.add(new CompletionItem(rs.getString(1), CompletionItem.Type.USER));
                            }
                        }
                    }
                    
                }catch(Throwable e) {
                    // Errors from resolving the schema or running the query are printed as a
                    // completer error rather than thrown.
                    BICException e1 = new BICException(String.format(Messages.getString("BICEXP.COMPLETER_ERROR"), e.getMessage()));  
                    ctx.writeln(e1.getMessage());
                }
            }
        } else {
            List<String> list = new ArrayList<String>(ctx.getVarMap().keySet());
            for(String l: list) {
                ret.add(new CompletionItem("\":" + l + "\"", CompletionItem.Type.USER));
            } 
        }
        return ret;
    }
    
    /**
     * Requires at least two characters, so a lone double quote is not treated as a quoted name.
     */
    private static boolean isQuoted(String part) {
        return part.length() > 1 && part.startsWith("\"") && part.endsWith("\"");
    }
}
