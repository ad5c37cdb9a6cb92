/*
 * Opens and stops one port forwarding over the session of the owning HostConnection, using the
 * direction and addresses from its TunnelDescriptor. getForwarding turns the descriptor into a
 * pair of addresses. connect passes them to the session and keeps the bound address it returns,
 * and disconnect stops the forwarding for that address. The session must exist whenever connect or
 * disconnect is called.
 */
package oracle.dbtools.raptor.ssh.core;

import java.io.IOException;

import oracle.dbtools.util.Pair;

import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.util.net.SshdSocketAddress;

/**
 * An SSH tunnel is a local or remote port forwarding over an SSH host
 * connection. Tunnels have a single endpoint and an SSH client
 * connection can have multiple tunnels using the same host.
 *
 */
public final class Tunnel {
    private final HostConnection mOwningConnection;
    private final TunnelDescriptor mDesc;

    /**
     * Bound address returned by the session; null before connect and after disconnect, which
     * getPort reports as -1.
     */
    private SshdSocketAddress tunnelAddress;
    
    private static final class AddressPair extends Pair<SshdSocketAddress, SshdSocketAddress> {
    
        AddressPair(SshdSocketAddress local, SshdSocketAddress remote) {
            super(local, remote);
        }
        
        public SshdSocketAddress local() {
            return first();
        }

        public SshdSocketAddress remote() {
            return second();
        }
    }

    /**
     * For LOCAL, the first address is the descriptor's port alone and the second is
     * hostname:hostport. REMOTE swaps the two, so a descriptor with port 9000 and db:1521 yields
     * (db:1521, 9000).
     */
    private static AddressPair getForwarding(TunnelDescriptor desc) {
        int originPort = desc.getPort();
        String hostname = desc.getHostname();
        int hostport = desc.getHostport();
        SshdSocketAddress local;
        SshdSocketAddress remote;
        switch (desc.getType()) {
        case LOCAL:
            local = new SshdSocketAddress(originPort);
            remote = new SshdSocketAddress(hostname, hostport);
            break;
        case REMOTE:
            local = new SshdSocketAddress(hostname, hostport);
            remote = new SshdSocketAddress(originPort);
            break;
        default:
            throw new IllegalArgumentException("Unknown Tunnel type: " + desc.toString());
        }
        return new AddressPair(local, remote);
    }

    Tunnel(HostConnection conn, TunnelDescriptor desc) {
        mOwningConnection = conn;
        mDesc = desc;
    }

    public int getPort() {
        return tunnelAddress != null ? tunnelAddress.getPort() : -1;
    }
    
    public HostConnection getConnection() {
        return mOwningConnection;
    }
    
    public TunnelDescriptor getDescriptor() {
        return mDesc;
    }
    
    /**
     * Synchronized with disconnect so the stored address is not replaced while being read. Returns
     * the port the session actually bound, or -1 if none.
     */
    synchronized int connect() throws IOException {
        ClientSession session = mOwningConnection.getSession();

        AddressPair addresses = getForwarding(mDesc);
        switch (mDesc.getType()) {
        case LOCAL:
            tunnelAddress = session.startLocalPortForwarding(addresses.local(), addresses.remote());
            break;
        case REMOTE:
            tunnelAddress = session.startRemotePortForwarding(addresses.local(), addresses.remote());
            break;
        default:
            tunnelAddress = null;
            break;
        }
        return tunnelAddress != null ? tunnelAddress.getPort() : -1;
    }
    
    synchronized void disconnect() throws IOException {
        ClientSession session = mOwningConnection.getSession();
        if ( tunnelAddress != null ) {
            switch (mDesc.getType()) {
            case LOCAL:
                session.stopLocalPortForwarding(tunnelAddress);
                break;
            case REMOTE:
                session.stopRemotePortForwarding(tunnelAddress);
                break;
            default:
                break;
            }
            // Cleared so a repeated disconnect does nothing.
            tunnelAddress = null;
        }
    }
}
