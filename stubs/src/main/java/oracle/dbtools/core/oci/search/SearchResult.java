// Stand-in for the maker's OCI client library: one resource found by a search query.
package oracle.dbtools.core.oci.search;

import oracle.dbtools.core.oci.OCIObject;

public class SearchResult extends OCIObject {
    private final String resourceType;
    private final String compartmentId;

    public SearchResult(String resourceId, String displayName, String resourceType, String compartmentId) {
        super(resourceId, displayName);
        this.resourceType = resourceType;
        this.compartmentId = compartmentId;
    }

    public String getResourceType() {
        return resourceType;
    }

    public String getCompartmentId() {
        return compartmentId;
    }
}
