// Stand-in for the maker's OCI client library: the resource search service.
package oracle.dbtools.core.oci.search;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import oracle.dbtools.core.oci.OCIClient;
import oracle.dbtools.core.oci.OCIProfile;

public class OCISearchClient extends OCIClient {
    private OCISearchClient(Builder b) {
        super(b);
    }

    public static Builder builder(OCIProfile profile) {
        return new Builder(profile);
    }

    /** Runs a structured query (POST /20180409/resources). */
    public Collection<SearchResult> listResources(ResourceQuery query) {
        try {
            String body = MAPPER.createObjectNode().put("type", "Structured").put("query", query.getQuery()).toString();
            HttpRequest req = request("query", "/20180409/resources").header("content-type", "application/json")
                    .POST(HttpRequest.BodyPublishers.ofString(body)).build();
            JsonNode n = json(send(req, HttpResponse.BodyHandlers.ofString(StandardCharsets.UTF_8)));
            List<SearchResult> out = new ArrayList<>();
            for (JsonNode i : n.path("items")) {
                out.add(new SearchResult(i.path("identifier").asText(), i.path("displayName").asText(), i.path("resourceType").asText(),
                        i.path("compartmentId").asText()));
            }
            return out;
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    public static final class Builder extends OCIClient.Builder<Builder, OCISearchClient> {
        private Builder(OCIProfile profile) {
            super(profile);
        }

        @Override
        public OCISearchClient build() {
            return new OCISearchClient(this);
        }
    }
}
