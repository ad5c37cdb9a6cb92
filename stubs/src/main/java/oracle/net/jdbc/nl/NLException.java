// Stand-in for the maker's network-layer parse error (name-value text that cannot be read).
package oracle.net.jdbc.nl;

public class NLException extends Exception {

    private static final long serialVersionUID = 1L;

    public NLException(String message) {
        super(message);
    }
}
