// Stand-in for the maker's OCI client library: the identity service (regions, tenancy,
// compartments) over its REST API.
package oracle.dbtools.core.oci;

import com.fasterxml.jackson.databind.JsonNode;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OCIIdentityClient extends OCIClient {
    private static final String SERVICE = "identity";

    private OCIIdentityClient(Builder b) {
        super(b);
    }

    public static Builder builder(OCIProfile profile) {
        return new Builder(profile);
    }

    /** The regions the tenancy is subscribed to. */
    public List<RegionIdentifier> listRegions() throws IOException {
        JsonNode array = getJson(SERVICE, "/20160918/tenancies/" + enc(profile.getTenantId()) + "/regionSubscriptions");
        List<RegionIdentifier> out = new ArrayList<>();
        for (JsonNode n : array) {
            out.add(new RegionIdentifier(n.path("regionName").asText(), n.path("regionKey").asText(), n.path("isHomeRegion").asBoolean()));
        }
        return out;
    }

    /** Names of every compartment under the tenancy (whole tree). */
    public List<String> listCompartments() throws IOException {
        List<String> out = new ArrayList<>();
        for (OCICompartment c : compartments(profile.getTenantId(), true).values()) {
            out.add(c.getDisplayName());
        }
        return out;
    }

    public OCIObject getTenancy() {
        try {
            JsonNode n = getJson(SERVICE, "/20160918/tenancies/" + enc(profile.getTenantId()));
            return new OCIObject(n.path("id").asText(profile.getTenantId()), n.path("name").asText());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** Every compartment of the tenancy by OCID. */
    public Map<String, OCIObject> getCompartmentMap() {
        try {
            return new LinkedHashMap<>(compartments(profile.getTenantId(), true));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** The direct children of a compartment by OCID. */
    public Map<String, OCICompartment> getCompartmentMap(String compartmentId) {
        try {
            return compartments(compartmentId, false);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private Map<String, OCICompartment> compartments(String compartmentId, boolean subtree) throws IOException {
        // Reads only the first page of results. The public OCI ListCompartments API splits large
        // results into pages and signals more with an opc-next-page header, which this stub never
        // follows, so a large tenancy can come back with some compartments missing.
        JsonNode array = getJson(SERVICE, "/20160918/compartments/?compartmentId=" + enc(compartmentId)
                + (subtree ? "&compartmentIdInSubtree=true" : ""));
        Map<String, OCICompartment> out = new LinkedHashMap<>();
        for (JsonNode n : array) {
            out.put(n.path("id").asText(), new OCICompartment(n.path("id").asText(), n.path("name").asText(), n.path("compartmentId").asText()));
        }
        return out;
    }

    static String enc(String s) {
        return URLEncoder.encode(s == null ? "" : s, StandardCharsets.UTF_8);
    }

    public static final class RegionIdentifier {
        private final String regionName;
        private final String regionKey;
        private final boolean homeRegion;

        public RegionIdentifier(String regionName, String regionKey, boolean homeRegion) {
            this.regionName = regionName;
            this.regionKey = regionKey;
            this.homeRegion = homeRegion;
        }

        public String getRegionName() {
            return regionName;
        }

        public String getRegionKey() {
            return regionKey;
        }

        public boolean isHomeRegion() {
            return homeRegion;
        }
    }

    public static final class Builder extends OCIClient.Builder<Builder, OCIIdentityClient> {
        private Builder(OCIProfile profile) {
            super(profile);
        }

        @Override
        public OCIIdentityClient build() {
            return new OCIIdentityClient(this);
        }
    }
}
