package oracle.dbtools.extension.rcv.exceptions;

import oracle.dbtools.extension.rcv.commands.RcvMessages;

/**
 * Signifies an error while copying a file over SSH to a remote host
 */
public class SftpFileCopyException extends FleetAgentException {


    /**
     * The remote host
     */
    private final String remoteHost;


    /**
     * The name of the file being copied
     */
    private final String file;

    /**
     * Creates a new exception indicating an error copying a file over SSH
     * @param remoteHost the remote host
     * @param fileToCopy the file being copied
     * @param t the exception that was thrown
     */
    public SftpFileCopyException(String remoteHost, String fileToCopy, Throwable t) {
        // The message lists the file before the host, which is the reverse of the constructor's
        // parameter order.
        super( ErrorCode.SSH_FILE_COPY_EXCEPTION,
                RcvMessages.format( "SSH_FILE_COPY_EXCEPTION", fileToCopy, remoteHost ), t );
        this.remoteHost = remoteHost;
        this.file = fileToCopy;
    }


    /**
     * Returns the remote host where no file was able to be copied
     * @return the remote host
     */
    public String getRemoteHost() { return remoteHost; }


    /**
     * Returns the file that we were trying to copy
     * @return the file we were trying to copy
     */
    public String getFile() { return file; }

}
