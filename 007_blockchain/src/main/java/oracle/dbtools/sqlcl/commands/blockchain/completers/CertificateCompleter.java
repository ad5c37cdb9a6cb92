/*
 * Completes certificate identifiers by reading certificate_id from USER_CERTIFICATES on the
 * current connection, or offers bind variable names as ":name" when the prefix starts with : or
 * ":.
 */
package oracle.dbtools.sqlcl.commands.blockchain.completers;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;
import oracle.dbtools.sqlcl.commands.blockchain.BICException;
import oracle.dbtools.sqlcl.commands.blockchain.Messages;

public class CertificateCompleter implements SemanticCompleter {

    @Override
    public List<CompletionItem> complete(String prefix, ScriptRunnerContext ctx, Map<String, Object> transformedOptionsMap) {
        LinkedList<CompletionItem> ret = new LinkedList<CompletionItem>();   
        // The database is queried only for non-bind prefixes, and the prefix text itself does not
        // filter the returned rows.
        if(!prefix.startsWith("\":") && !prefix.startsWith(":")) {
  
            try (
                    Statement stmt = ctx.getCurrentConnection().createStatement();
                    ResultSet rs = stmt.executeQuery("select certificate_id from USER_CERTIFICATES");
                ){
                while(rs.next()) {
                    ret.add(new CompletionItem(rs.getString(1), CompletionItem.Type.USER));
                }
            }catch(Throwable e) {
                // Any failure during the query is written to the context as a completer error, and
                // items read before it are still returned.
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
}
