// Stand-in for the maker's OCI client library: result of a DeleteObject call.
package oracle.dbtools.core.oci.objectstorage;

public class ObjectDeleteResult {
    private final int statusCode;
    private final String objectName;

    public ObjectDeleteResult(int statusCode, String objectName) {
        this.statusCode = statusCode;
        this.objectName = objectName;
    }

    public int getStatusCode() {
        return statusCode;
    }

    /** The name of the deleted object, or null when nothing was deleted. */
    public String getObjectName() {
        return objectName;
    }
}
