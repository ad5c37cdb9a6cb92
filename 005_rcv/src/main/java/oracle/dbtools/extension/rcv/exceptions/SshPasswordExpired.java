package oracle.dbtools.extension.rcv.exceptions;

import oracle.dbtools.extension.rcv.workflows.check.rtrt.CheckMessages;

/**
 * Raised when an SSH login to a host fails because its password has expired. Its text comes from
 * CheckMessages rather than RcvMessages.
 */
public class SshPasswordExpired extends FleetAgentException {


    private final String host;


    /**
     * Creates a new instance
     *
     * @param host the host where the password was expired
     */
    public SshPasswordExpired(final String host) {
        super(ErrorCode.SSH_PASSWORD_EXPIRED_ERROR,
                CheckMessages.format("EXPIRED_SSH_PASSWORD", host));
        this.host = host;
    }

    public String getHost() {
        return host;
    }

}
