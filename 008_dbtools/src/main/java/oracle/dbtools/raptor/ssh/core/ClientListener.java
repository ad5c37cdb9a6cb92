package oracle.dbtools.raptor.ssh.core;

/**
 * Standard listener interface for reporting low-level SSH events
 */
public abstract class ClientListener
// ===================================
{
    /** 
     * An event indicating that the SSH connection has been opened.
     * @param e ClientEvent that caused this method call
     */
    public void connectionOpened (ClientEvent e)
        { /* does nothing by default */ }

    /**
     * An event indicating that the SSH session has been closed.  
     * @param e ClientEvent that caused this method call
     */
    public void connectionClosed (ClientEvent e)
        { /* does nothing by default */ }

    /** 
     * An event indicating that an SSH-tunneled connection has been opened.
     * @param e ClientEvent that caused this method call
     */
    public void tunnelOpened (ClientEvent e)
        { /* does nothing by default */ }

    /** 
     * An event indicating that an SSH-tunneled connection has been closed.
     * @param e ClientEvent that caused this method call
     */
    public void tunnelClosed (ClientEvent e)
        { /* does nothing by default */ }
}
