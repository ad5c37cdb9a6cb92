// Stand-in for the maker's exception handler callback type (oracle.dbtools.util.IExceptionHandler).
package oracle.dbtools.util;

/** Receives exceptions that a component reports instead of throwing. */
public interface IExceptionHandler {
    void handleException(Throwable t);
}
