// Stand-in for the maker's cloud SDK type com.oracle.bmc.identity.IdentityClient: compartments are
// read from identity/compartments.json in the folder ServiceFolder names
// ([{"id","name","description","compartmentId":<parent>,"lifecycleState":"ACTIVE"}]).
package com.oracle.bmc.identity;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import com.fasterxml.jackson.databind.JsonNode;

import com.oracle.bmc.auth.AbstractAuthenticationDetailsProvider;
import com.oracle.bmc.internal.ServiceFolder;
import com.oracle.bmc.identity.model.Compartment;
import com.oracle.bmc.identity.requests.ListCompartmentsRequest;
import com.oracle.bmc.identity.responses.ListCompartmentsResponse;

public class IdentityClient implements AutoCloseable {
    private String endpoint;

    private IdentityClient() {
    }

    public static Builder builder() {
        return new Builder();
    }

    /**
     * The endpoint is stored but never read; the SDK client would send its requests there.
     */
    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    private static List<Compartment> compartments() {
        Path file = ServiceFolder.get().getRoot().resolve("identity").resolve("compartments.json");
        List<Compartment> compartments = new ArrayList<>();
        if (!Files.isRegularFile(file)) {
            return compartments;
        }
        try {
            for (JsonNode n : ServiceFolder.MAPPER.readTree(file.toFile())) {
                Compartment.LifecycleState state = Compartment.LifecycleState.Active;
                // A missing or unmatched lifecycleState becomes Active here, where the SDK maps an
                // unknown value to UnknownEnumValue.
                String text = n.path("lifecycleState").asText("ACTIVE");
                for (Compartment.LifecycleState s : Compartment.LifecycleState.values()) {
                    if (s.name().equalsIgnoreCase(text)) {
                        state = s;
                    }
                }
                compartments.add(Compartment.builder().id(n.path("id").asText(null))
                        .compartmentId(n.path("compartmentId").asText(null)).name(n.path("name").asText(null))
                        .description(n.path("description").asText(null)).lifecycleState(state).build());
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return compartments;
    }

    /**
     * The compartments directly under the given one, or with compartmentIdInSubtree all below it.
     */
    public ListCompartmentsResponse listCompartments(ListCompartmentsRequest request) {
        // Page, limit and accessLevel are ignored, and all matches come back in one response with
        // no next page or request id.
        List<Compartment> all = compartments();
        Set<String> parents = new HashSet<>();
        parents.add(request.getCompartmentId());
        List<Compartment> items = new ArrayList<>();
        boolean added = true;
        while (added) {
            added = false;
            for (Compartment c : all) {
                if (parents.contains(c.getCompartmentId()) && !items.contains(c)) {
                    if (request.getLifecycleState() == null || request.getLifecycleState() == c.getLifecycleState()) {
                        items.add(c);
                    }
                    if (Boolean.TRUE.equals(request.getCompartmentIdInSubtree()) && parents.add(c.getId())) {
                        added = true;
                    }
                }
            }
        }
        return ListCompartmentsResponse.builder().items(items).build();
    }

    @Override
    public void close() {
    }

    public static class Builder {
        public IdentityClient build(AbstractAuthenticationDetailsProvider provider) {
            return new IdentityClient();
        }
    }
}
