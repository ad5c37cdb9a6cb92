// Stand-in for the maker's APEX extension: checked exception thrown when an APEX export request is not valid.
package oracle.dbtools.extension.apex.exceptions;

public class InvalidApexExportException extends Exception {

    public InvalidApexExportException(String message) {
        super(message);
    }

    public InvalidApexExportException(String message, Throwable cause) {
        super(message, cause);
    }
}
