package oracle.dbtools.raptor.ssh.core;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Store abstraction for SSH host descriptions and SSH tunnel descriptions.
 * A host may have multiple tunnels associated with it and implementations of
 * this class persist these entities.
 */
public abstract class Store {
    
    /**
     * The copy-on-write list lets listeners add or remove themselves while an event is being
     * delivered. Each firing walks a snapshot taken when it starts.
     */
    private List<StoreListener> listeners = new CopyOnWriteArrayList<StoreListener>();
    
    /**
     * Add a listener for changes to this store. The listeners are not persisted.
     * 
     * @param l A store listener.
     */
    public void addStoreListener(StoreListener l) {
        listeners.add(l);
    }

    /**
     * Remove a listener for changes to this store. The listeners are not persisted.
     * A listener that is not added has no effect.
     * 
     * @param l A store listener.
     */
    public void removeStoreListener(StoreListener l) {
        listeners.remove(l);
    }

    /**
     * @return A collection of host names.
     */
    public abstract Collection<String> listHosts();

    /**
     * 
     * @param hostName Name of host connection.
     * @return Host connection descriptor.
     */
    public abstract HostDescriptor getHostDescriptor(String hostName);

    /**
     * @param hostName Host name which tunnels are returned.
     * @return A collection of tunnel names.
     */
    public abstract Collection<String> listTunnels(String hostName);

    /**
     * 
     * @param hostName Name of tunnel's host connection.
     * @param tunnelName Name of tunnel.
     * @return Tunnel descriptor.
     */
    public abstract TunnelDescriptor getTunnelDescriptor(String hostName, String tunnelName);

    ///// MUTATORS /////
    
    public abstract void addHost(HostDescriptor host);
    public abstract void removeHost(String hostName);
    public abstract void updateHost(HostDescriptor oldHost, HostDescriptor newHost);
    
    public abstract void addTunnel(HostDescriptor host, TunnelDescriptor tunnel);
    public abstract void removeTunnel(HostDescriptor host, String tunnelName);
    public abstract void updateTunnel(HostDescriptor host, TunnelDescriptor oldTunnel, TunnelDescriptor newTunnel);
    
    /**
     * The event is built only when at least one listener exists, and every listener gets the same
     * instance. A listener that throws stops delivery to the listeners after it.
     */
    protected void fireHostAddedEvent(HostDescriptor host) {
        StoreEvent e = null;
        for ( StoreListener l : listeners ) {
            if ( e == null  ) {
                e = StoreEvent.createHostAddedEvent(this, host); 
            }
            l.hostAdded(e);
        }
    }

    protected void fireHostRemovedEvent(HostDescriptor host) {
        StoreEvent e = null;
        for ( StoreListener l : listeners ) {
            if ( e == null  ) {
                e = StoreEvent.createHostRemovedEvent(this, host); 
            }
            l.hostRemoved(e);
        }
    }

    /**
     * The new descriptor comes first and the old one second, the reverse of updateHost.
     */
    protected void fireHostChangedEvent(HostDescriptor host, HostDescriptor oldDesc) {
        StoreEvent e = null;
        for ( StoreListener l : listeners ) {
            if ( e == null  ) {
                e = StoreEvent.createHostChangedEvent(this, host, oldDesc); 
            }
            l.hostChanged(e);
        }
    }

    protected void fireTunnelAddedEvent(HostDescriptor host, TunnelDescriptor tunnel) {
        StoreEvent e = null;
        for ( StoreListener l : listeners ) {
            if ( e == null  ) {
                e = StoreEvent.createTunnelAddedEvent(this, host, tunnel); 
            }
            l.tunnelAdded(e);
        }
    }

    protected void fireTunnelRemovedEvent(HostDescriptor host, TunnelDescriptor tunnel) {
        StoreEvent e = null;
        for ( StoreListener l : listeners ) {
            if ( e == null  ) {
                e = StoreEvent.createTunnelRemovedEvent(this, host, tunnel); 
            }
            l.tunnelRemoved(e);
        }
    }

    /**
     * Same order as fireHostChangedEvent: the new tunnel descriptor comes before the old one.
     */
    protected void fireTunnelChangedEvent(HostDescriptor host, TunnelDescriptor tunnel,
                                          TunnelDescriptor oldDesc) {
        StoreEvent e = null;
        for ( StoreListener l : listeners ) {
            if ( e == null  ) {
                e = StoreEvent.createTunnelChangedEvent(this, host, tunnel, oldDesc); 
            }
            l.tunnelChanged(e);
        }
    }

}
