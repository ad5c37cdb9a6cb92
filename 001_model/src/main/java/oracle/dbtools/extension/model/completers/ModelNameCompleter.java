/*
 * Supplies model-name completions by listing OCI Generative AI models for the tenancy of the
 * profile named in the context property oci.profile.name. It keeps only models that have at least
 * one capability from the list given to the constructor, then filters their display names by a
 * case-insensitive prefix. OCI service errors, IO errors and runtime exceptions are logged as
 * warnings rather than thrown. In those cases the method returns whatever was collected, usually
 * an empty list.
 */
package oracle.dbtools.extension.model.completers;

import com.oracle.bmc.generativeai.GenerativeAiClient;
import com.oracle.bmc.generativeai.model.ModelCapability;
import com.oracle.bmc.generativeai.model.ModelSummary;
import com.oracle.bmc.generativeai.requests.ListModelsRequest;
import com.oracle.bmc.generativeai.responses.ListModelsResponse;
import com.oracle.bmc.model.BmcException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.core.oci.OCIProfile;
import oracle.dbtools.core.oci.OCIProfiles;
import oracle.dbtools.rag.utils.OciAuthUtils;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;
import oracle.dbtools.util.Logger;

/**
 * This completer will look into OCI and return the display names of the supported models when
 * requested.
 */
public class ModelNameCompleter implements SemanticCompleter {

    /**
     * A model qualifies if any of its capabilities appears in this list.
     */
    private final List<ModelCapability> modelCapabilities;

    public ModelNameCompleter(List<ModelCapability> modelCapabilities) {
        this.modelCapabilities = modelCapabilities;
    }

    /**
     * Complete models from OCI currently active profile.
     * 
     * @param prefix the current model prefix typed
     * @param ctx the sqlcl script runner context
     * @param transformedOptionsMap the options map
     * 
     * @return a list of the models matching the prefix
     */
    @Override
    public List<CompletionItem> complete(String prefix, ScriptRunnerContext ctx,
            Map<String, Object> transformedOptionsMap) {
        List<CompletionItem> vals = new ArrayList<>();
        try {
            String profileName = ctx.getStringProperty("oci.profile.name", null);
            OCIProfiles profiles = OCIProfiles.builder().build();
            OCIProfile profile = profiles.getProfile(profileName);
            // With no matching profile nothing is requested and the result is empty.
            if (profile != null) {
                // The tenancy id is used as the compartment id, so the listing covers the
                // tenancy's root compartment.
                String requestCompartmentId = profile.getTenantId();
                // Try-with-resources closes the client after the single request, including when an
                // exception occurs.
                try (GenerativeAiClient client = GenerativeAiClient.builder()
                        .build(profile.getAuthenticationDetailsProvider())) {

                    ListModelsRequest request = ListModelsRequest.builder()
                            .compartmentId(requestCompartmentId).build();
                    // Only the items of this one response are used; no further pages are
                    // requested.
                    ListModelsResponse response = client.listModels(request);
                    List<ModelSummary> models = response.getModelCollection().getItems().stream()
                            .filter(model -> new HashSet<>(model.getCapabilities()).stream()
                                    .anyMatch(modelCapabilities::contains))
                            .toList();

                    // A blank prefix returns every qualifying model.
                    if (prefix.isBlank()) {
                        models.stream().map(m -> new CompletionItem(m.getDisplayName())).forEach(vals::add);
                    } else {
                        models.stream()
                                .filter(m -> m.getDisplayName().toLowerCase().startsWith(prefix.toLowerCase()))
                                .map(m -> new CompletionItem(m.getDisplayName())).forEach(vals::add);
                    }
                } catch (BmcException e) {
                    // Service errors are translated with the compartment id and a
                    // completion-specific context message, then only logged.
                    Logger.warn(getClass(),
                            OciAuthUtils.mapBmcException(e, requestCompartmentId,
                                    CompleterMessages.get("LISTING_OCI_MODELS_FOR_COMPLETION")).getMessage(), e);
                }
            }
        } catch (IOException | RuntimeException e) {
            // Covers failures while loading profiles or building the client; completion degrades
            // to an empty list.
            Logger.warn(getClass(), e.getMessage(), e);
        }
        return vals;
    }
}
