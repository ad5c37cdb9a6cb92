// Stand-in for the maker's cloud SDK type com.oracle.bmc.identity.IdentityClient.
package com.oracle.bmc.identity;

import com.oracle.bmc.auth.AbstractAuthenticationDetailsProvider;
import com.oracle.bmc.identity.requests.ListCompartmentsRequest;
import com.oracle.bmc.identity.responses.ListCompartmentsResponse;

public class IdentityClient implements AutoCloseable {
    private String endpoint;

    public static Builder builder() {
        return new Builder();
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public String getEndpoint() {
        return endpoint;
    }

    public ListCompartmentsResponse listCompartments(ListCompartmentsRequest request) {
        throw new UnsupportedOperationException();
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
