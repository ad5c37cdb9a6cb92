// Stand-in for the shell scheduler's exception for a job that is not well formed.
package oracle.dbtools.raptor.scheduler.exceptions;

public class InvalidJobException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public InvalidJobException(String message) {
        super(message);
    }
}
