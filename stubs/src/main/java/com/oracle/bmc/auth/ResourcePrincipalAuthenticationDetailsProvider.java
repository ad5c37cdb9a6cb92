// Stand-in for the maker's cloud SDK type com.oracle.bmc.auth.ResourcePrincipalAuthenticationDetailsProvider.
package com.oracle.bmc.auth;

/**
 * The identity of the cloud resource the program runs in, taken from the environment the cloud
 * sets (OCI_RESOURCE_PRINCIPAL_VERSION, OCI_RESOURCE_PRINCIPAL_RPST, OCI_RESOURCE_PRINCIPAL_REGION).
 * Outside the cloud these are not set and building fails.
 */
public class ResourcePrincipalAuthenticationDetailsProvider implements BasicAuthenticationDetailsProvider {
    private final String token;
    private final String region;

    private ResourcePrincipalAuthenticationDetailsProvider(String token, String region) {
        this.token = token;
        this.region = region;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String getKeyId() {
        return "ST$" + token;
    }

    public String getRegion() {
        return region;
    }

    public static class Builder {
        public ResourcePrincipalAuthenticationDetailsProvider build() {
            String version = System.getenv("OCI_RESOURCE_PRINCIPAL_VERSION");
            if (version == null) {
                throw new IllegalArgumentException("OCI_RESOURCE_PRINCIPAL_VERSION environment variable missing");
            }
            return build_1_1(null, null);
        }

        /**
         * Resource principal version 1.1: the token is fetched from the resource principal token
         * endpoint.
         */
        public ResourcePrincipalAuthenticationDetailsProvider build_1_1(String resourcePrincipalTokenEndpoint,
                String resourcePrincipalSessionTokenEndpoint) {
            // Both endpoint arguments are ignored; the token comes only from
            // OCI_RESOURCE_PRINCIPAL_RPST, where the SDK fetches it from the endpoints.
            String token = System.getenv("OCI_RESOURCE_PRINCIPAL_RPST");
            if (token == null) {
                throw new IllegalArgumentException("No resource principal token available from "
                        + (resourcePrincipalTokenEndpoint == null ? "the environment" : resourcePrincipalTokenEndpoint));
            }
            return new ResourcePrincipalAuthenticationDetailsProvider(token, System.getenv("OCI_RESOURCE_PRINCIPAL_REGION"));
        }
    }
}
