/*
 * Holds one SSH client session to a host and the tunnels opened over it, keyed by tunnel name.
 * Opening and closing tunnels go through this class so each change is reported to the owning
 * Client. disconnect closes every tunnel before the session they depend on.
 */
package oracle.dbtools.raptor.ssh.core;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.sshd.client.session.ClientSession;

public final class HostConnection {
    private ClientSession mSession;
    private final HostDescriptor mDescriptor;
    private final Client mClient;
    /**
     * Keyed by descriptor name, so a second open with the same name returns the existing tunnel
     * even if its other settings differ.
     */
    private Map<String, Tunnel> mTunnels = new HashMap<String, Tunnel>();

    HostConnection(Client client, ClientSession session, HostDescriptor desc) {
        mClient = client;
        mSession = session;
        mDescriptor = desc;
    }

    public HostDescriptor getDescriptor() {
        return mDescriptor;
    }

    public ClientSession getSession() {
        return mSession;
    }

    public boolean isConnected() {
        return mSession != null && mSession.isOpen();
    }

    void disconnect() {
        try {
            for (Tunnel t : mTunnels.values()) {
                try {
                    t.disconnect();
                } catch ( IOException e ) {
                }
                mClient.fireTunnelClosed(t);
            }
            mTunnels.clear();
            // Closed only after the loop, since each tunnel's disconnect stops its forwarding
            // through this session.
            mSession.close();
        } catch (IOException e) {
        }
        // Cleared even when closing failed, so isConnected returns false and openTunnel throws
        // afterwards.
        mSession = null;
    }

    Tunnel openTunnel(TunnelDescriptor desc) throws IOException {
        if (mSession == null) {
            throw new IOException("Closed Session", new IllegalStateException("Closed Session"));
        }
        String name = desc.getName();
        Tunnel tunnel = mTunnels.get(name);
        if (tunnel == null) {
            tunnel = new Tunnel(this, desc);
            // If connect throws, the tunnel is neither stored nor announced.
            tunnel.connect();
            mClient.fireTunnelOpened(tunnel);
            mTunnels.put(name, tunnel);
        }
        return tunnel;
    }

    boolean isTunnelOpen(TunnelDescriptor desc) {
        return mTunnels.containsKey(desc.getName());
    }
    
    void closeTunnel(TunnelDescriptor desc) throws IOException {
        String name = desc.getName();
        // Removed before disconnecting, so a failed disconnect still drops the tunnel from the map
        // but fires no closed event.
        Tunnel tunnel = mTunnels.remove(name);
        if (tunnel != null) {
            tunnel.disconnect();
            mClient.fireTunnelClosed(tunnel);
        }
    }
}
