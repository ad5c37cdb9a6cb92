/*
 * Describes one SSH tunnel by name, direction, target host and port and local port. It is built
 * through the nested Builder and fixed except for the host it can be attached to. Equality is the
 * base Descriptor check plus type and all three address fields, but not the attached host. The
 * string form and the hash come from the name and addresses.
 */
package oracle.dbtools.raptor.ssh.core;

import oracle.dbtools.common.utils.ModelUtil;

public final class TunnelDescriptor extends Descriptor {
    /**
     * A local port of 0 here is not positive, so toString leaves it out.
     */
    public static final int AUTO_ASSIGN_LOCAL_PORT = 0;
    private final String mHost;
    private final int mHostPort;
    private final int mPort;
    private final Type type;
    /**
     * Only mutable field, set with setHost; equality and hashing ignore it.
     */
    private HostDescriptor host;

    public static enum Type {
        LOCAL, REMOTE
    }

    public static final class Builder {
        private final String name;
        private final Type type;
        private String mHostname = "localhost";
        private int mHostPort;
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
        
        public TunnelDescriptor getDescriptor() {
            TunnelDescriptor desc =
                new TunnelDescriptor(name, type, mHostname, mHostPort, mPort);
            return desc;
        }
    }
    
    private TunnelDescriptor(String name, Type type, String remoteHost, int remotePort, int localPort) {
        super(name);
        mHost = remoteHost;
        mHostPort = remotePort;
        mPort = localPort;
        this.type = type;
    }

    public String getHostname() {
        return mHost;
    }
    
    public int getHostport() {
        return mHostPort;
    }

    public int getPort() {
        return mPort;
    }
    
    public void setHost(HostDescriptor host) {
        this.host = host;
    }
    
    public HostDescriptor getHost() {
        return host;
    }
    
    public Type getType() {
        return type;
    }
    
    @Override
    public int hashCode() {
        // Hashes the string form, which omits type, so LOCAL and REMOTE tunnels with the same name
        // and addresses share a hash.
        return toString().hashCode();
    }

    @Override
    public boolean equals(Object obj) {
        if ( obj == this ) {
            return true;
        }
        if ( obj instanceof TunnelDescriptor ) {
            TunnelDescriptor other = (TunnelDescriptor)obj;
            return equalsImpl(other);
        }
        return false;
    }
    
    protected boolean equalsImpl(TunnelDescriptor other) {
        return super.equalsImpl(other) &&
               type == other.type &&
               ModelUtil.areEqual(mHost, other.mHost) &&
               mHostPort == other.mHostPort &&
               mPort == other.mPort;
    }

    @Override
    public String toString() {
        // Name, then the local port and a colon only when positive, then host:hostport. E.g. name
        // db, port 1522, localhost, 1521 gives "db1522:localhost:1521", and port 0 gives
        // "dblocalhost:1521".
        return getName()+
            (mPort > 0 ?
               mPort + ":" :
               "") +
              mHost+":"+mHostPort;
    }
}
