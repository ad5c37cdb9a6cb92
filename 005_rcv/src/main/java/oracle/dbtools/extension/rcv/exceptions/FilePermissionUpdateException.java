package oracle.dbtools.extension.rcv.exceptions;

import oracle.dbtools.extension.rcv.commands.RcvMessages;

/**
 * Signifies that we failed to set the permissions or ownership of a file
 */
public class FilePermissionUpdateException extends FleetAgentException {


    /**
     * The name of the file
     */
    private final String file;


    /**
     * Signifies that we failed to set permissions on a file
     * A constructor
     *
     * @param file the name of the file
     * @param t    the exception that was raised
     */
    public FilePermissionUpdateException( String file, Throwable t ) {
        // The cause's message is copied into the text and the cause is also chained, so a null t
        // fails here before the exception exists.
        super( ErrorCode.FILE_PERMS_UPDATE_EXCEPTION,
                RcvMessages.format("FILE_PERMISSION_UPDATE_EXCEPTION", file, t.getMessage() ), t );
        this.file = file;
    }

}
