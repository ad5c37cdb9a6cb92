/*
 * Lists every profile name from the OCI config file as a keyword completion.
 */
package oracle.dbtools.net.commands.completers;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.core.oci.OCIProfiles;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;
import oracle.dbtools.util.Logger;

public final class ProfileCompleter implements SemanticCompleter {
    @Override
    public List<CompletionItem> complete(String prefix, ScriptRunnerContext ctx, Map<String, Object> transformedOptionsMap) {
        // The prefix is ignored, so all profiles are returned regardless of what was typed.
        try {
            return OCIProfiles.builder()
                    .build()
                    .listProfiles()
                    .stream()
                    .map(profile -> new CompletionItem(profile, CompletionItem.Type.KEYWORD))
                    .collect(Collectors.toUnmodifiableList());
        } catch (IOException e) {
            // Only IOException is caught here; a RuntimeException from loading profiles is not
            // handled in this method.
            Logger.warn(this.getClass(), e.getMessage(), e);
        }

        return List.of();
    }
}
