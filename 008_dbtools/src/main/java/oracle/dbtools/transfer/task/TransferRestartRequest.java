package oracle.dbtools.transfer.task;

/**
 * Thrown when the target asks for the transfer to start over (its check of the received files
 * failed).
 */
public class TransferRestartRequest extends Exception {
    private static final long serialVersionUID = 1L;

    public TransferRestartRequest() {
        super("Transfer restart requested");
    }

    public TransferRestartRequest(String message) {
        super(message);
    }
}
