/*
 * Offers database user names as completion items by querying all_users over the script runner's
 * current connection; the prefix is not used to filter them.
 */
package oracle.dbtools.raptor.newscriptrunner.util.completer;

import java.sql.ResultSet;
import java.sql.Statement;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.util.Logger;

public class SchemaCompleter  implements SemanticCompleter {
    public List<CompletionItem> complete(String prefix, ScriptRunnerContext ctx, Map<String, Object> transformedOptionsMap) {
        List<CompletionItem> ret = new LinkedList<>();
        // Without a connection the result is empty; any failure is logged as a warning, and the
        // names read before it are still returned.
        if(ctx.getCurrentConnection()!=null) {
            try (
                    Statement stmt = ctx.getCurrentConnection().createStatement();
                    ResultSet rs=stmt.executeQuery("select username from all_users")) {
                while(rs.next()){
                    ret.add(new CompletionItem(rs.getString(1), CompletionItem.Type.USER));
                }
            } catch (Throwable e) {
                Logger.log(SchemaCompleter.class, Level.WARNING, e.getMessage(), null);
            }
        }
        return ret;
    }

}
