/*
 * Carries one change notification from a Store to its listeners. The store is the event source,
 * and the event names the change type, the host concerned, the tunnel for tunnel changes and the
 * previous descriptor for changed events. Events are created only through the static factories,
 * one per EventType, and each factory fixes which fields are filled.
 */
package oracle.dbtools.raptor.ssh.core;

import java.util.EventObject;

public final class StoreEvent extends EventObject {
    public static enum EventType {
        HOST_ADDED,
        HOST_REMOVED,
        HOST_CHANGED,
        TUNNEL_ADDED,
        TUNNEL_REMOVED,
        TUNNEL_CHANGED,
    }

    private final HostDescriptor host;
    /**
     * Null for the three host events.
     */
    private final TunnelDescriptor tunnel;
    /**
     * Typed as Descriptor so it can hold either the previous host or the previous tunnel; null for
     * added and removed events.
     */
    private final Descriptor oldDesc;
    private final EventType type;

    public static StoreEvent createHostAddedEvent(Store store, HostDescriptor desc) {
        return new StoreEvent(store, EventType.HOST_ADDED, desc, null, null);
    }
    
    public static StoreEvent createHostRemovedEvent(Store store, HostDescriptor desc) {
        return new StoreEvent(store, EventType.HOST_REMOVED, desc, null, null);
    }
    
    public static StoreEvent createHostChangedEvent(Store store, HostDescriptor desc, HostDescriptor oldDesc) {
        return new StoreEvent(store, EventType.HOST_CHANGED, desc, null, oldDesc);
    }
    
    public static StoreEvent createTunnelAddedEvent(Store store, HostDescriptor host, TunnelDescriptor tunnel) {
        return new StoreEvent(store, EventType.TUNNEL_ADDED, host, tunnel, null);
    }

    public static StoreEvent createTunnelRemovedEvent(Store store, HostDescriptor host, TunnelDescriptor tunnel) {
        return new StoreEvent(store, EventType.TUNNEL_REMOVED, host, tunnel, null);
    }

    public static StoreEvent createTunnelChangedEvent(Store store, HostDescriptor host, TunnelDescriptor tunnel, TunnelDescriptor oldTunnel) {
        return new StoreEvent(store, EventType.TUNNEL_CHANGED, host, tunnel, oldTunnel);
    }

    /**
     * Private so every event goes through a factory; e.g. createTunnelChangedEvent passes host,
     * the new tunnel and the old tunnel, while createHostAddedEvent passes null for both of the
     * last two.
     */
    private StoreEvent(Store store, EventType type, HostDescriptor desc, TunnelDescriptor tunnelDesc, Descriptor oldDesc) {
        super(store);
        this.host = desc;
        this.tunnel = tunnelDesc;
        this.type = type;
        this.oldDesc = oldDesc;
    }

    public HostDescriptor getHostDescriptor() {
        return host;
    }
    
    public TunnelDescriptor getTunnelDescriptor() {
        return tunnel;
    }

    public Descriptor getOldDescriptor() {
        return oldDesc;
    }
    
    public EventType getType() {
        return type;
    }
}
