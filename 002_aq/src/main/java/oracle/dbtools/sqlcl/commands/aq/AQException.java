/*
 * A checked exception that keeps its own message text in place of Throwable's, so getMessage
 * returns that field and setMessage can replace it later. The wrapped exception sits in its own
 * field and is not passed as the cause.
 */
package oracle.dbtools.sqlcl.commands.aq;

/**
 * Exception carrying a message and the original exception.
 */
public class AQException extends Exception{
    

    private static final long serialVersionUID = 1L;

    String Message = null;
    
    @Override
    public String getMessage() {
        return Message;
    }

    Exception originalException;

    public Exception getOriginalException() {
        return originalException;
    }

    public void setMessage(String message) {
        Message = message;
    }

    public AQException(Exception e, String message) {
        Message = message;
        originalException = e;
    }
}
