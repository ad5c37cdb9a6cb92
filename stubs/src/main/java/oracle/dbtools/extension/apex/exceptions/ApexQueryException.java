// Stand-in for the maker's APEX extension: checked exception thrown when a query of the APEX dictionary failed.
package oracle.dbtools.extension.apex.exceptions;

public class ApexQueryException extends Exception {

    public ApexQueryException(String message) {
        super(message);
    }

    public ApexQueryException(String message, Throwable cause) {
        super(message, cause);
    }
}
