// Stand-in for the maker's OCI client library: a compartment and its parent compartment.
package oracle.dbtools.core.oci;

public class OCICompartment extends OCIObject {
    private final String compartmentId;

    public OCICompartment(String resourceId, String displayName, String compartmentId) {
        super(resourceId, displayName);
        this.compartmentId = compartmentId;
    }

    /** The parent compartment's OCID. */
    public String getCompartmentID() {
        return compartmentId;
    }
}
