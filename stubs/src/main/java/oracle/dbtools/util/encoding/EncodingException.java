// Stand-in for the maker's encoding failure exception (oracle.dbtools.util.encoding.EncodingException).
package oracle.dbtools.util.encoding;

/** Text or bytes could not be encoded or decoded. */
public class EncodingException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public EncodingException(String message) {
        super(message);
    }

    public EncodingException(String message, Throwable cause) {
        super(message, cause);
    }
}
