/*
 * Static helpers that detect whether the process runs on an OCI compute instance, classify the
 * instance from its metadata, derive service endpoints from the region reported by the instance
 * metadata service, split OCID strings into parts, and build the SDK authentication provider.
 * getSystemType and getOCISystem each fetch instance metadata afresh, and each endpoint helper
 * queries the region again, so nothing is cached between calls. The resource-principal branch of
 * getAuthenticationDetailsProvider goes through getRegion and so depends on the metadata service.
 */
package oracle.dbtools.extension.rcv.oci;

import com.fasterxml.jackson.databind.JsonNode;
import com.oracle.bmc.OCID;
import com.oracle.bmc.Region;
import com.oracle.bmc.auth.AbstractAuthenticationDetailsProvider;
import com.oracle.bmc.auth.ConfigFileAuthenticationDetailsProvider;
import com.oracle.bmc.auth.ResourcePrincipalAuthenticationDetailsProvider;

import java.io.IOException;
import java.util.Optional;

import oracle.dbtools.extension.rcv.models.OCIAuthentication;
import oracle.dbtools.extension.rcv.models.SystemType;
import oracle.dbtools.extension.rcv.models.oci.BaseDB;
import oracle.dbtools.extension.rcv.models.oci.OCISystem;
import oracle.dbtools.extension.rcv.models.oci.OCIVirtualMachine;
import oracle.dbtools.extension.rcv.workflows.Result;

public class OCIUtils {
    /**
     * Delegates to getSystemType, so a failed metadata fetch makes the answer whatever
     * ON_PREMISES.isOCI() returns.
     */
    public static boolean amIInOCI() {
        return getSystemType().isOCI();
    }

    public static SystemType getSystemType() {
        InstanceMetadata instanceMetadata;
        try {
            instanceMetadata = InstanceMetadata.getInstanceMetadata(InstanceMetadataClient.getInstanceMetadataResponse());
        } catch (IOException | InterruptedException e) {
            // Any I/O failure or interrupt while contacting the metadata service is taken to mean
            // the host is not in OCI.
            return SystemType.ON_PREMISES;
        }
        JsonNode metadataNode = instanceMetadata.getMetadata();
        if (metadataNode != null) {
            // Order matters: metadata with dbServiceType equal to DBCS counts as Base DB even if
            // it also has dbSystemShape, and dbSystemShape marks Exadata only when that first test
            // fails.
            if (metadataNode.has("dbServiceType") && metadataNode.get("dbServiceType").asText().equals("DBCS")) {
                return SystemType.OCI_BASE_DB;
            } else if (metadataNode.has("dbSystemShape")) {
                return SystemType.OCI_EXADBD;
            }
        }
        // Reached when the metadata node is missing or has neither key, so a plain compute
        // instance is the default.
        return SystemType.OCI_VM;
    }

    public static Optional<OCISystem> getOCISystem(SystemType systemType) {
        switch (systemType) {
            case OCI_BASE_DB -> {
                InstanceMetadata instanceMetadata;
                try {
                    instanceMetadata = InstanceMetadata.getInstanceMetadata(InstanceMetadataClient.getInstanceMetadataResponse());
                } catch (IOException | InterruptedException e) {
                    return Optional.empty();
                }
                String displayName = instanceMetadata.getDisplayName();
                // The instance display name is parsed as an OCID, and a display name that is not a
                // valid OCID gives an empty Optional.
                Optional<String> resourceType = getResourceTypeFromOcid(displayName);
                return resourceType.map(t -> {
                    if (t.equalsIgnoreCase("dbSystem")) {
                        return new BaseDB();
                    }
                    // Optional.map turns this null into an empty Optional, so a valid OCID of any
                    // type other than dbSystem (compared ignoring case) also yields empty.
                    return null;
                });
            }
            case OCI_VM -> {
                return Optional.of(new OCIVirtualMachine());
            }
        }
        // Any other system type, OCI_EXADBD included, has no model here and gives empty.
        return Optional.empty();
    }

    /**
     * Enables metadata lookup, registers the region the service reports, then returns it, and
     * every call repeats this.
     */
    public static Region getRegion() {
        Region.enableInstanceMetadataService();
        Region.registerFromInstanceMetadataService();
        return Region.getRegionFromImds();
    }

    public static String getResourcePrincipalRptEndpoint() {
        Region region = getRegion();
        String regionString = region.getRegionId();
        return "https://database." + regionString + ".oraclecloud.com";
    }

    public static String getRecoveryServiceEndpoint() {
        var region = getRegion();
        String regionString = region.getRegionId();
        return OCIUtils.getRecoveryServiceEndpoint(regionString);
    }

    public static String getRecoveryServiceEndpoint(String region) {
        // Accepts either a short region code or a full region id, and the URL is always built from
        // the resolved region id.
        var ociRegion = Region.fromRegionCodeOrId(region);
        String rcvHostname = System.getenv("RCV_HOSTNAME");
        if (rcvHostname == null || rcvHostname.isEmpty()) {
            rcvHostname = "recovery";
        }
        return "https://" + rcvHostname + "." + ociRegion.getRegionId() + ".oci." + ociRegion.getRealm().getSecondLevelDomain();
    }

    /**
     * OCIDs are dot-separated as ocid1.<resource type>.<realm>.<region>.<unique id>, so index 1 is
     * the type: ocid1.dbsystem.oc1.iad.abc gives dbsystem.
     */
    public static Optional<String> getResourceTypeFromOcid(String ocid) {
        if (OCID.isValid(ocid)) {
            return Optional.of(ocid.split("\\.")[1]);
        }
        return Optional.empty();
    }

    /**
     * Same split as getResourceTypeFromOcid, taking index 2 for the realm, but an invalid OCID
     * gives null rather than an empty Optional.
     */
    public static String getRealmFromOcid(String ocid) {
        if (OCID.isValid(ocid)) {
            return ocid.split("\\.")[2];
        }
        return null;
    }
    /**
     * Index 3 is the region part, and an invalid OCID again gives null.
     */
    public static String getRegionFromOcid(String ocid) {
        if (OCID.isValid(ocid)) {
            return ocid.split("\\.")[3];
        }
        return null;
    }

    /**
     * An invalid OCID gives false, and the type comparison ignores case.
     */
    public static boolean isTenancyOcid(String ocid) {
        var resourceType = getResourceTypeFromOcid(ocid);
        return resourceType.map(s -> s.equalsIgnoreCase("tenancy")).orElse(false);
    }

    public static com.oracle.bmc.auth.AbstractAuthenticationDetailsProvider getAuthenticationDetailsProvider(OCIAuthentication authentication) {
        OCIAuthentication.Method method = authentication.getMethod();
        if (method.equals(OCIAuthentication.Method.RESOURCE_PRINCIPAL)) {
            // Resource principal v1.1 gets its token from the database service endpoint in the
            // instance's own region, and the second builder argument is passed as null.
            String ociResourcePrincipalRptEndpoint = OCIUtils.getResourcePrincipalRptEndpoint();
            return ResourcePrincipalAuthenticationDetailsProvider.builder()
                    .build_1_1(ociResourcePrincipalRptEndpoint, null);
        } else {
            try {
                return new ConfigFileAuthenticationDetailsProvider(authentication.getConfigFile(), authentication.getProfileName());
            } catch (IOException e) {
                // A failure reading the config file or profile is rethrown as the Result
                // exception, which carries the config file path.
                throw Result.ociAuthFileConfigException(e, authentication.getConfigFile());

            }
        }
    }
}
