// Stand-in for the maker's cloud SDK type com.oracle.bmc.core.VirtualNetworkClient: subnets are read
// from subnets/<ocid>.json in the folder ServiceFolder names.
package com.oracle.bmc.core;

import com.oracle.bmc.auth.AbstractAuthenticationDetailsProvider;
import com.oracle.bmc.core.model.Subnet;
import com.oracle.bmc.core.requests.GetSubnetRequest;
import com.oracle.bmc.core.responses.GetSubnetResponse;
import com.oracle.bmc.internal.ServiceFolder;

public class VirtualNetworkClient implements AutoCloseable {
    private String endpoint;

    private VirtualNetworkClient() {
    }

    public static Builder builder() {
        return new Builder();
    }

    public void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
    }

    public GetSubnetResponse getSubnet(GetSubnetRequest request) {
        Subnet subnet = ServiceFolder.get().require("subnets", request.getSubnetId(), Subnet.class, "subnet");
        return GetSubnetResponse.builder().subnet(subnet).build();
    }

    @Override
    public void close() {
    }

    public static class Builder {
        /**
         * The provider is ignored in this stub, unlike the SDK client, which signs each request
         * with it.
         */
        public VirtualNetworkClient build(AbstractAuthenticationDetailsProvider provider) {
            return new VirtualNetworkClient();
        }
    }
}
