// Stand-in for the maker's OCI client library: failure of a call to an OCI service.
package oracle.dbtools.core.oci;

public class OCIClientException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public OCIClientException(String message) {
        super(message);
    }

    public OCIClientException(String message, Throwable cause) {
        super(message, cause);
    }
}
