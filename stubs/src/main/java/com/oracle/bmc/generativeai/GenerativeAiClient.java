// Stand-in for the maker's cloud SDK client com.oracle.bmc.generativeai.GenerativeAiClient:
// the model catalogue of the cloud AI service, read from a local file.
package com.oracle.bmc.generativeai;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.oracle.bmc.auth.AbstractAuthenticationDetailsProvider;
import com.oracle.bmc.generativeai.model.ModelCapability;
import com.oracle.bmc.generativeai.model.ModelCollection;
import com.oracle.bmc.generativeai.model.ModelSummary;
import com.oracle.bmc.generativeai.requests.ListModelsRequest;
import com.oracle.bmc.generativeai.responses.ListModelsResponse;
import com.oracle.bmc.model.BmcException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Lists the models named in the JSON file that the system property {@value #MODELS_FILE_PROPERTY}
 * (or the environment variable {@value #MODELS_FILE_ENV}) names: an array of objects with
 * {@code id}, {@code displayName}, {@code vendor} and {@code capabilities} (service values such as
 * {@code CHAT}, {@code TEXT_GENERATION}, {@code TEXT_EMBEDDINGS}). No file set: no models.
 */
public class GenerativeAiClient implements AutoCloseable {
    public static final String MODELS_FILE_PROPERTY = "oci.genai.models.file";
    public static final String MODELS_FILE_ENV = "OCI_GENAI_MODELS_FILE";

    private GenerativeAiClient() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public ListModelsResponse listModels(ListModelsRequest request) {
        String requestId = UUID.randomUUID().toString();
        String compartmentId = request == null ? null : request.getCompartmentId();
        if (compartmentId == null || !compartmentId.startsWith("ocid1.")) {
            throw new BmcException(404, "NotAuthorizedOrNotFound",
                    "Authorization failed or requested resource not found", requestId);
        }
        String file = System.getProperty(MODELS_FILE_PROPERTY, System.getenv(MODELS_FILE_ENV));
        List<ModelSummary> items = new ArrayList<>();
        if (file != null && !file.isBlank()) {
            try {
                for (JsonNode m : new ObjectMapper().readTree(new File(file))) {
                    List<ModelCapability> caps = new ArrayList<>();
                    for (JsonNode c : m.path("capabilities")) {
                        caps.add(ModelCapability.create(c.asText()));
                    }
                    items.add(new ModelSummary(m.path("id").asText(null), m.path("displayName").asText(null),
                            m.path("vendor").asText(null), caps));
                }
            } catch (IOException e) {
                throw new BmcException(false, "Cannot read the model list " + file + ": " + e.getMessage(), e, requestId);
            }
        }
        return new ListModelsResponse(requestId, new ModelCollection(items));
    }

    @Override
    public void close() {
    }

    public static class Builder {
        public GenerativeAiClient build(AbstractAuthenticationDetailsProvider authProvider) {
            if (authProvider == null) {
                throw new NullPointerException("authenticationDetailsProvider");
            }
            return new GenerativeAiClient();
        }
    }
}
