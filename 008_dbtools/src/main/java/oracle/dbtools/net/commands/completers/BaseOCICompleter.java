/*
 * Builds keyword completions from objects fetched through an OCI client, with subclasses deciding
 * which client to build, what to list and how each item becomes text. complete reads the profile
 * name and an optional region from the script context, then loads the profile. It asks the
 * subclass for a client builder, builds the client and passes it to listItems with the profile's
 * tenant id. Each item then goes through mapItem. Nothing is cached, so every call loads profiles
 * and builds a new client.
 */
package oracle.dbtools.net.commands.completers;

import java.io.IOException;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.core.oci.OCIClient;
import oracle.dbtools.core.oci.OCIProfile;
import oracle.dbtools.core.oci.OCIProfiles;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;
import oracle.dbtools.util.Logger;

public abstract class BaseOCICompleter<C extends OCIClient, B extends OCIClient.Builder<B, C>, T> implements SemanticCompleter {
    @Override
    public List<CompletionItem> complete(String prefix, ScriptRunnerContext ctx, Map<String, Object> transformedOptionsMap) {
        try {
            String profileName = ctx.getStringProperty("oci.profile.name", null);
            // A null config path leaves the OCIProfiles builder's own config location in place,
            // and a null profile name is passed through unchanged.
            OCIProfile profile = getProfile(null, profileName);

            // If no profile is found, no client is built and the method falls through to the empty
            // list.
            if (profile != null) {
                B builder = getClientBuilder(profile, transformedOptionsMap);

                String region = ctx.getStringProperty("oci.region.name", null);
                // The region from the context overrides the builder's region only when that
                // property is set.
                if (region != null) {
                    builder.region(region);
                }

                C client = builder.build();
                List<T> items = listItems(client, profile.getTenantId(), transformedOptionsMap);

                // Items are not filtered by prefix here; mapItem receives the prefix, so any
                // filtering or prefixing is up to the subclass.
                return items.stream()
                        .map(item -> mapItem(item, prefix))
                        .map(res -> new CompletionItem(res, CompletionItem.Type.KEYWORD))
                        .collect(Collectors.toUnmodifiableList());
            }

        } catch (IOException | RuntimeException e) {
            // Both IOException and RuntimeException are logged here, so a subclass can report a
            // failure by throwing an unchecked exception, and the user gets no completions instead
            // of an error.
            Logger.warn(this.getClass(), e.getMessage(), e);
        }

        return List.of();
    }

    protected abstract B getClientBuilder(OCIProfile profile, Map<String, Object> transformedOptionsMap);

    protected abstract List<T> listItems(C client, String tenantId, Map<String, Object> transformedOptionsMap);

    protected abstract String mapItem(T item, String prefix);

    protected OCIProfile getProfile(String configPath, String profileName) throws IOException {
        OCIProfiles.Builder builder = OCIProfiles.builder();

        if (configPath != null) {
            builder.configPath(configPath);
        }

        OCIProfiles profiles = builder.build();
        return profiles.getProfile(profileName);
    }
}
