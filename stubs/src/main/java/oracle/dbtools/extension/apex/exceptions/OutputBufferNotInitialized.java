// Stand-in for the maker's APEX extension: checked exception thrown when the database output buffer of an APEX export is not set up.
package oracle.dbtools.extension.apex.exceptions;

public class OutputBufferNotInitialized extends Exception {

    public OutputBufferNotInitialized(String message) {
        super(message);
    }

    public OutputBufferNotInitialized(String message, Throwable cause) {
        super(message, cause);
    }
}
