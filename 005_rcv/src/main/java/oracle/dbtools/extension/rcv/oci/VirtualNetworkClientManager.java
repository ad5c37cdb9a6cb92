/*
 * Fetches a subnet by OCID through the OCI Virtual Network service and reads the VCN it belongs
 * to, with getVcnId built on getSubnet.
 */
package oracle.dbtools.extension.rcv.oci;

import com.oracle.bmc.auth.AbstractAuthenticationDetailsProvider;
import com.oracle.bmc.core.VirtualNetworkClient;
import com.oracle.bmc.core.model.Subnet;
import com.oracle.bmc.core.requests.GetSubnetRequest;
import com.oracle.bmc.core.responses.GetSubnetResponse;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.extension.rcv.models.OCIAuthentication;

/**
 * Wraps a VirtualNetworkClient; each instance holds its own client.
 */
public class VirtualNetworkClientManager {
    /**
     * May be null, in which case log writes the message to standard output.
     */
    private Logger logger;
    private VirtualNetworkClient client;

    /**
     * Each construction builds its own client with the authentication it was given.
     */
    public VirtualNetworkClientManager(OCIAuthentication ociAuthentication, Logger logger) {
        AbstractAuthenticationDetailsProvider provider = OCIUtils.getAuthenticationDetailsProvider(ociAuthentication);
        client = VirtualNetworkClient.builder().build(provider);
        this.logger = logger;
    }

    private void log(Level level, String message) {
        if (logger != null) {
            logger.log(level, message);
        } else {
            System.out.println(message);
        }
    }

    public Subnet getSubnet(String subnetId) {
        var request = GetSubnetRequest.builder().subnetId(subnetId).build();
        // There is no exception handling, so any failure raised by the client call reaches the
        // caller.
        GetSubnetResponse response = client.getSubnet(request);
        return response.getSubnet();
    }

    public String getVcnId(String subnetId) {
        Subnet subnet = getSubnet(subnetId);
        // A response without a subnet maps to a null VCN id rather than an exception.
        if (subnet == null) {
            return null;
        }
        return subnet.getVcnId();
    }
}
