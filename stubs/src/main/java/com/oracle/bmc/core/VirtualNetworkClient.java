// Stand-in for the maker's cloud SDK type com.oracle.bmc.core.VirtualNetworkClient.
package com.oracle.bmc.core;

import com.oracle.bmc.auth.AbstractAuthenticationDetailsProvider;
import com.oracle.bmc.core.requests.GetSubnetRequest;
import com.oracle.bmc.core.responses.GetSubnetResponse;

public class VirtualNetworkClient implements AutoCloseable {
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

    public GetSubnetResponse getSubnet(GetSubnetRequest request) {
        throw new UnsupportedOperationException();
    }

    @Override
    public void close() {
    }

    public static class Builder {
        public VirtualNetworkClient build(AbstractAuthenticationDetailsProvider provider) {
            return new VirtualNetworkClient();
        }
    }
}
