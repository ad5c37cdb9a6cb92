// Stand-in for the maker's APEX extension: checked exception thrown when APEX is not installed in the database.
package oracle.dbtools.extension.apex.exceptions;

public class AppNotInstalledException extends Exception {

    public AppNotInstalledException(String message) {
        super(message);
    }

    public AppNotInstalledException(String message, Throwable cause) {
        super(message, cause);
    }
}
