// Stand-in for the maker's storage cloud client library: a request failed after its retries.
package oracle.cloudstorage.api.retry;

public class RetryException extends Exception {
    private static final long serialVersionUID = 1L;

    public RetryException(String message, Throwable cause) {
        super(message, cause);
    }
}
