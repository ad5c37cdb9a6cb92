/*
 * Completes OCI region names by listing the regions known to the identity service for the current
 * profile.
 */
package oracle.dbtools.net.commands.completers;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.List;
import java.util.Map;

import oracle.dbtools.core.oci.OCIIdentityClient;
import oracle.dbtools.core.oci.OCIProfile;

public final class RegionCompleter extends BaseOCICompleter<OCIIdentityClient,
        OCIIdentityClient.Builder, OCIIdentityClient.RegionIdentifier> {

    @Override
    protected OCIIdentityClient.Builder getClientBuilder(OCIProfile profile, Map<String, Object> transformedOptionsMap) {
        return OCIIdentityClient.builder(profile);
    }

    @Override
    protected List<OCIIdentityClient.RegionIdentifier> listItems(OCIIdentityClient client, String tenantId, Map<String, Object> transformedOptionsMap) {
        try {
            // The IOException is wrapped in UncheckedIOException, a RuntimeException, which
            // BaseOCICompleter.complete logs before returning an empty list.
            return client.listRegions();
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    @Override
    protected String mapItem(OCIIdentityClient.RegionIdentifier item, String prefix) {
        // The prefix is not used, so every listed region name is offered unfiltered.
        return item.getRegionName();
    }
}
