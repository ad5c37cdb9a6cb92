/*
 * Adapter for store events: every callback is empty, so a subclass overrides only the changes it
 * cares about.
 */
package oracle.dbtools.raptor.ssh.core;

public abstract class StoreListener {
    public void hostAdded(StoreEvent event) {
    }

    public void hostRemoved(StoreEvent event) {
        
    }

    public void hostChanged(StoreEvent event) {
        
    }

    public void tunnelAdded(StoreEvent event) {
        
    }

    public void tunnelRemoved(StoreEvent event) {
        
    }

    public void tunnelChanged(StoreEvent event) {
        
    }
}
