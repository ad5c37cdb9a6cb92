package oracle.dbtools.http;

/**
 * Interface for a connection close handler.
 */
public interface SessionCloseHandler {

    /**
     * Method to be invoked when close() is called on a connection.
     * @param connectionName Name of closed connection  
     */
    void connectionClosed(String connectionName);
}
