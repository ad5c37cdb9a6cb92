// Stand-in for the maker's cloud SDK type com.oracle.bmc.auth.InstancePrincipalsAuthenticationDetailsProvider.
package com.oracle.bmc.auth;

/**
 * The identity of the compute instance the program runs on. Off the cloud there is no instance
 * metadata service, so the stand-in names the instance by the host it runs on.
 */
public class InstancePrincipalsAuthenticationDetailsProvider implements BasicAuthenticationDetailsProvider {
    private final String instanceId;

    private InstancePrincipalsAuthenticationDetailsProvider(String instanceId) {
        this.instanceId = instanceId;
    }

    public static Builder builder() {
        return new Builder();
    }

    @Override
    public String getKeyId() {
        return "ST$" + instanceId;
    }

    public static class Builder {
        public InstancePrincipalsAuthenticationDetailsProvider build() {
            String host;
            try {
                host = java.net.InetAddress.getLocalHost().getHostName();
            } catch (java.io.IOException e) {
                host = "localhost";
            }
            return new InstancePrincipalsAuthenticationDetailsProvider("ocid1.instance.local." + host);
        }
    }
}
