/*
 * Offers saved connection names. A prefix ending in a slash is handed to the connection folder
 * completer. Otherwise every stored connection directory is loaded as a connection reference, and
 * its name becomes a keyword item. The prefix does not filter the listed names, and the returned
 * list is unmodifiable.
 */
package oracle.dbtools.raptor.newscriptrunner.util.completer;

import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.core.connections.storage.ConnectionStorage;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.save.ConnectionFolderCompleter;

public class NamedConnectionsCompleter  implements SemanticCompleter {
    public List<CompletionItem> complete(String prefix, ScriptRunnerContext ctx, Map<String, Object> transformedOptionsMap) {
        if(prefix!=null && prefix.endsWith("/")) {
            ConnectionFolderCompleter connectionFolder=new ConnectionFolderCompleter();
            return connectionFolder.complete(prefix,ctx,transformedOptionsMap);
        }
        return ConnectionStorage.instance().listConnectionDirectories().stream()
                .map(ConnectionStorage.instance()::loadConnectionReference)
                .map(def -> new CompletionItem(def.getConnectionName(), CompletionItem.Type.KEYWORD))
                .collect(Collectors.toUnmodifiableList());
    }
}
