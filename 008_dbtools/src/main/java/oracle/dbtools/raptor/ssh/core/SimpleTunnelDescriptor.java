/*
 * Holds a tunnel's name, direction (local or remote), target host and port, and local port. These
 * are set once at construction, either directly or through the nested Builder, and only the local
 * port is exposed.
 */
package oracle.dbtools.raptor.ssh.core;

import java.util.Properties;

public class SimpleTunnelDescriptor {
    private final String mName;
    private final int mPort;
    private final String mHost;
    private final int mHostPort;
    private final Type type;

    public static enum Type {
        LOCAL, REMOTE
    }

    public SimpleTunnelDescriptor(String name, Type type, String remoteHost, int remotePort, int localPort) {
        mName = name;
        mHost = remoteHost;
        mHostPort = remotePort;
        mPort = localPort;
        this.type = type;
    }

    static SimpleTunnelDescriptor createTunnelDescriptor(Properties props) {
        SimpleTunnelDescriptor desc = null;
        
        return desc;
    }

    public static final class Builder {
        private final String name;
        private final Type type;
        private String mHostname = "localhost";
        private int mHostPort;
        /**
         * Unset builder fields default to host localhost, host port 0 and local port
         * AUTO_ASSIGN_LOCAL_PORT.
         */
        private int mPort = AUTO_ASSIGN_LOCAL_PORT;
        
        public Builder(String name, Type type) {
            this.name = name;
            this.type = type;
        }

        public Builder port(int localPort) {
            mPort = localPort;
            return this;
        }

        public Builder host(String hostname) {
            mHostname = hostname;
            return this;
        }

        public Builder hostPort(int hostPort) {
            mHostPort = hostPort;
            return this;
        }
        
        public SimpleTunnelDescriptor getDescriptor() {
            SimpleTunnelDescriptor desc =
                new SimpleTunnelDescriptor(name, type, mHostname, mHostPort, mPort);
            return desc;
        }
    }
    
    /**
     * Value -1, used by the builder when no local port is given.
     */
    public static final int AUTO_ASSIGN_LOCAL_PORT = -1;

    /**
     * Returns the local port as given, so -1 when the builder default was kept.
     */
    public int getPort() {
        return mPort;
    }
}
