/*
 * Describes an SSH host connection by name, host name, port, user name, an optional key file URL
 * and free-form string properties, and is created only through the nested Builder. The builder
 * checks the required fields and copies properties in. After that the descriptor has only public
 * getters, so no public call changes it. Equality compares all these fields, while the hash and
 * string form use the name alone.
 */
package oracle.dbtools.raptor.ssh.core;

import java.net.URL;
import java.util.Collections;
import java.util.Properties;
import java.util.Set;

import oracle.dbtools.common.utils.ModelUtil;

public final class HostDescriptor extends Descriptor {
    public static final class Builder {
        private String name;
        private String hostname;
        private String username;
        /**
         * Default SSH port from Client unless port is called.
         */
        private int port = Client.DEFAULT_SSH_PORT;
        private URL keyfile;
        private Properties props = new Properties();
        
        public Builder(String name) {
            this.name = name;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder hostname(String hostname) {
            this.hostname = hostname;
            return this;
        }

        public Builder port(int port) {
            this.port = port;
            return this;
        }
        
        public Builder keyfile(URL keyfile) {
            this.keyfile = keyfile;
            return this;
        }

        public Builder setProperty(String key, String value) {
            props.setProperty(key, value);
            return this;
        }
        
        /**
         * Throws IllegalStateException if hostname or username was never set; name and keyfile may
         * stay null. Each call returns a new descriptor from the builder's current values.
         */
        public HostDescriptor getDescriptor() {
            if (hostname == null) {
                throw new IllegalStateException("hostname must not be null");
            }
            if (username == null) {
                throw new IllegalStateException("username must not be null");
            }
            HostDescriptor desc = new HostDescriptor(name, hostname, port, keyfile, username);
            // Properties are copied only when some were set, so a descriptor built without any
            // keeps props null and its getters fall back to null and an empty set.
            if (props.size() > 0) {
                for (String key : props.stringPropertyNames()) {
                    desc.setProperty(key, props.getProperty(key));
                }
            }
            return desc;
        }
    }
    
    private final String  hostname;
    private final int port;
    private final String username;
    private final URL keyfile;
    /**
     * Null until the first property is set; not final because setProperty creates it lazily.
     */
    private Properties props;

    private HostDescriptor(String name, String hostname, int port, URL keyfile, String username) {
        super(name);
        this.hostname = hostname;
        this.username = username;
        this.port = port;
        this.keyfile = keyfile;
    }
    
    @Override
    public boolean equals(Object obj) {
        if (obj == this) {
            return true;
        }
        if (obj instanceof HostDescriptor) {
            return equalsImpl((HostDescriptor)obj);
        }
        return false;
    }
    
    /**
     * Extends the base Descriptor check with every host field, including the property set.
     */
    protected boolean equalsImpl(HostDescriptor other) {
        return super.equalsImpl(other) &&
               ModelUtil.areEqual(hostname, other.hostname) &&
               port == other.port &&
               ModelUtil.areEqual(username, other.username) &&
               ModelUtil.areEqual(keyfile, other.keyfile) &&
               ModelUtil.areEqual(props, other.props);
    }
    
    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    public String getProperty(String key) {
        return props != null ? props.getProperty(key) : null;
    }
    
    public Set<String> getPropertyNames() {
        return props != null ? props.stringPropertyNames() : Collections.emptySet();
    }

    public String getUsername() {
        return username;
    }

    public URL getKeyfile() {
        return keyfile;
    }
    @Override
    public int hashCode() {
        // Hashes only the name through toString, so descriptors sharing a name but differing in
        // other fields get the same hash.
        return toString().hashCode();
    }

    @Override
    public String toString() {
        return getName();
    }

    private void setProperty(String key, String value) {
        if (props == null) {
            props = new Properties();
        }
        props.put(key, value);
    }
}
