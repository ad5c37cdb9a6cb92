package oracle.dbtools.extension.rcv.exceptions;

/**
 * Base exception for RCV Fleet Agent
 *
 */
public class FleetAgentException extends RuntimeException {

    /**
     * Prefix for error message
     */
    public static final String ERR_PREFIX = "Error" ;

    /**
     * The base prefix for all our error codes
     */
    private static final String ERR_CODE_BASE = "RCV";

    /**
     * The error code associated with the error
     */
    private final ErrorCode errorCode;


    /**
     * Base exception for RCV Fleet Agent
     * @param errorCode the error code
     * @param message the message
     */
    public FleetAgentException( ErrorCode errorCode, String message ) {
        // The stored message already carries the "Error: RCV-<code>:" prefix, so getMessage()
        // never returns the bare message passed in.
        super( formatMessage( errorCode, message ) );
        this.errorCode = errorCode;
    }

    /**
     * Base exception for RCV Fleet Agent
     * @param errorCode the error code
     * @param message the message
     * @param t the exception that was thrown
     */
    public FleetAgentException( ErrorCode errorCode, String message, Throwable t ) {
        super( formatMessage( errorCode, message ), t );
        this.errorCode = errorCode;
    }


    /**
     * Returns the error code associated with the error
     * @return the error code
     */
    public ErrorCode getErrorCode() { return errorCode; }


    /**
     * Formats a message prepending the relevant error code to it
     * @param errorCode the error code
     * @param message the message to format
     * @return the formatted message
     */
    public static String formatMessage( ErrorCode errorCode, String message ) {
        // For FILE_CHANGED_EXCEPTION and a message "x", this gives "Error: RCV-00231: x". A null
        // errorCode throws a NullPointerException here.
        return String.format( "%s: %s-%s: %s", ERR_PREFIX, ERR_CODE_BASE, errorCode.getCode(), message );
    }

}
