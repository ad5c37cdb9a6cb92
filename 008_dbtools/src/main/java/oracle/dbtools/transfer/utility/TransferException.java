package oracle.dbtools.transfer.utility;

import java.io.IOException;

/**
 * A transfer failed a check (for example an MD5 mismatch) and must not be retried as it is.
 */
public class TransferException extends IOException {
    private static final long serialVersionUID = 1L;

    public TransferException(String message) {
        super(message);
    }

    public TransferException(String message, Throwable cause) {
        super(message, cause);
    }
}
