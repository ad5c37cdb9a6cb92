// Stand-in for the maker's OCI client library: result of a PutObject call.
package oracle.dbtools.core.oci.objectstorage;

public class ObjectPutResult {
    private final int statusCode;
    private final String objectName;
    private final String eTag;

    public ObjectPutResult(int statusCode, String objectName, String eTag) {
        this.statusCode = statusCode;
        this.objectName = objectName;
        this.eTag = eTag;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getObjectName() {
        return objectName;
    }

    public String getETag() {
        return eTag;
    }
}
