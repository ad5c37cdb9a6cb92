package oracle.dbtools.extension.rcv.exceptions;

import oracle.dbtools.extension.rcv.models.systemcommands.SystemCommand;

/**
 * Signifies an issue that RMAN encountered
 */
public class RMANError extends FleetAgentException {


    /**
     * The result of the command
     */
    private final SystemCommand.ExecutionResult result;

    /**
     * The log that RMAN logged errors into
     */
    private final String rmanLogFile;


    /**
     * Exception indicating an RMAN issue
     * @param message the message that describes the error in greater detail
     * @param result the result of `rman`
     * @param log the file where the log was stored
     */
    public RMANError( String message,
                      SystemCommand.ExecutionResult result,
                      String log ) {
        // Uses RMAN_ERROR by default; the other constructor lets callers report an RMAN failure
        // under a different code, such as APD_RMAN_BACKUP_CF_ERROR.
        this( ErrorCode.RMAN_ERROR, message, result, log );
    }


    /**
     * Exception indicating an RMAN issue
     * @param errorCode the error code
     * @param message the message that describes the error in greater detail
     * @param result the result of `rman`
     * @param log the file where the log was stored
     */
    public RMANError( ErrorCode errorCode, String message, SystemCommand.ExecutionResult result, String log ) {
        // No cause is chained; details of the failure are kept only in the result and the log file
        // name, and both may be null.
        super( errorCode, message );
        this.result = result;
        this.rmanLogFile = log;
    }


    /**
     * Returns the result of the command that raised the error
     * @return the result of RMAN
     */
    public SystemCommand.ExecutionResult getResult() {
        return result;
    }


    /**
     * Returns the name of the log file where the log was stored
     * @return the name of the log file where the log was stored
     */
    public String getRmanLogFile() {
        return rmanLogFile;
    }

}
