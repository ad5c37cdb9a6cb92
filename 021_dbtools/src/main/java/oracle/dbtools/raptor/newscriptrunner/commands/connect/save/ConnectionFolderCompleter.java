/*
 * Offers completion candidates for connection folder paths. On each call it loads the folder tree
 * through a new ConnectionsFolderManager, resolves the typed prefix to a folder, and proposes each
 * direct subfolder as a full path ending in "/".
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connect.save;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.core.connections.folder.Folder;
import oracle.dbtools.core.connections.folder.FolderSerializationException;
import oracle.dbtools.core.connections.folder.utils.FolderUtils;
import oracle.dbtools.core.connections.folder.utils.PathsUtils;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;
import oracle.dbtools.util.Logger;

public class ConnectionFolderCompleter implements SemanticCompleter {

    @Override
    public List<CompletionItem> complete(String prefix, ScriptRunnerContext ctx, Map<String, Object> transformedOptionsMap) {
        List<CompletionItem> paths = new ArrayList<>();
        try {
            ConnectionsFolderManager connectionsFolderManager = new ConnectionsFolderManager();
            Folder rootFolder = connectionsFolderManager.getRootFolder();
            // When findFolder finds no folder for the prefix, no items are returned.
            Optional<Folder> parent = FolderUtils.findFolder(rootFolder, prefix);
            if (parent.isPresent()) {
                Map<String, Folder> subFolders = parent.get().getSubFolders();
                // At the root the bare "/" is offered as well.
                if (PathsUtils.isRoot(prefix)) {
                    paths.add(new CompletionItem("/", CompletionItem.Type.KEYWORD));
                }
                // Adds a trailing separator only when it is missing, so both "/a" and "/a/" give
                // "/a/b/" for subfolder b.
                if (!prefix.endsWith("/")) {
                    prefix = prefix + "/";
                }
                for (String folderName : subFolders.keySet()) {
                    paths.add(new CompletionItem(String.format("%s%s%s", prefix, folderName, "/"), CompletionItem.Type.KEYWORD));
                }
            }
        } catch (FolderSerializationException e) {
            // On a serialization failure a warning is logged and the list built so far is
            // returned.
            Logger.warn(this.getClass(), "Unable to get connection folder's list of completion");
        }

        return paths;
    }
}
