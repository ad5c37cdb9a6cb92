// Stand-in for the maker's OCI client library: failure of an object storage call.
package oracle.dbtools.core.oci.objectstorage;

public class ObjectStorageException extends Exception {
    private static final long serialVersionUID = 1L;

    public ObjectStorageException(String message) {
        super(message);
    }

    public ObjectStorageException(String message, Throwable cause) {
        super(message, cause);
    }
}
