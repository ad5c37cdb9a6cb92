// Stand-in for the maker's OCI client library: a named OCI resource.
package oracle.dbtools.core.oci;

public class OCIObject {
    private final String resourceId;
    private final String displayName;

    public OCIObject(String resourceId, String displayName) {
        this.resourceId = resourceId;
        this.displayName = displayName;
    }

    public String getResourceId() {
        return resourceId;
    }

    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String toString() {
        return displayName;
    }
}
