package oracle.dbtools.extension.rcv.exceptions;

/**
 * A class to signify exceptions that should not be reported to the user per se
 */
public class FleetAgentInternalException extends RuntimeException {


    /**
     * Creates a new exception
     * @param message the message
     */
    public FleetAgentInternalException(String message) {
        // This exception extends RuntimeException directly, not FleetAgentException, so it has no
        // ErrorCode and its message gets no RCV prefix.
        super(message);
    }


    /**
     * Creates a new exception
     * @param message the message
     * @param t the exception
     */
    public FleetAgentInternalException(String message, Throwable t) {
        super(message, t);
    }

}
