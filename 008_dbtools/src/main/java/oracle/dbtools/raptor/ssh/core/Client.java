package oracle.dbtools.raptor.ssh.core;

import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import oracle.dbtools.raptor.ssh.core.ClientEvent.EventType;
import oracle.dbtools.util.Logger;

import org.apache.sshd.client.SshClient;
import org.apache.sshd.client.config.keys.ClientIdentitiesWatcher;
import org.apache.sshd.client.future.AuthFuture;
import org.apache.sshd.client.session.ClientSession;
import org.apache.sshd.common.keyprovider.KeyIdentityProvider;

/**
 * Client objects are used to open SSH sessions to hosts and initiate
 * port forwarding (tunnels) via those sessions.  The single Client
 * instance is instantiated lazily, upon the first call to
 * {@link Client#getInstance() Client.getInstance}, using the class set
 * via {@link #setImplementationClass(Class)}. Its configuration is
 * stored in a Store object, which can be accessed via
 * {@link Client#getStore() getStore}.
 * <P>
 * Individual hosts can be tested via method
 * {@link #testConnection(HostDescriptor)}, which simply opens an SSH
 * session and immediately closes it.
 * <P>
 * Tunnels are opened via {@link #openTunnel(TunnelDescriptor)} and
 * closed using {@link #closeTunnel(TunnelDescriptor)}.
 */
public abstract class Client
// ========================
{
    /**
     * Set the implementation class that will be used to construct
     * the single Client instance for this classloader.  If an
     * implementation has already been set, this will throw an
     * IllegalStateException.
     * @param implClass the runtime implementation class
     * @see #getInstance()
     */
    public static synchronized void setImplementationClass (Class <? extends Client> implClass) {
        // The implementation can be set only once per classloader, and it has to be set before the
        // first getInstance call, because Holder reads it when it is initialized.
        if (sImplementationClass != null) {
            throw new IllegalStateException ("Client implementation already set: " + sImplementationClass.getName());
        }
        sImplementationClass = implClass;
    }

    private static Path convertFileURLToPath (URL url) {
        Path p = null;
        String protocol = url.getProtocol();
        // Only file: URLs can be turned into a path; any other protocol gives null.
        if ("file".equals(protocol)) {
            String path = url.getPath();
            try {
                // Rebuilding the URI from its parts quotes characters such as spaces that
                // URL.getPath leaves as they are.
                URI uri = new URI("file", null, path, null);
                p = Paths.get(uri);
            }
            catch (URISyntaxException e) {
                // A path that cannot be made into a URI is logged, and the method returns null.
                Logger.severe(Client.class, e);
            }
        }
        return p;
    }

    private static Class <? extends Client> sImplementationClass;

    /**
     * Lazy initialization of one and only Client instance
     */
    private static final class Holder
    // ========================
    {
        static final Client INSTANCE;
        static {
            // This runs when Holder is first touched, so a missing implementation class makes
            // every call to getInstance fail for the rest of the classloader's life.
            if (sImplementationClass == null) {
                throw new IllegalStateException ("SSH Client Implementation not set.");
            }
            try {
                INSTANCE = sImplementationClass.newInstance();
                // init runs before INSTANCE is published. Any failure while building or starting
                // the client turns into ExceptionInInitializerError.
                INSTANCE.init();
            }
            catch (Exception ex) {
                throw new ExceptionInInitializerError (ex);
            }
        }
    }

    /**
     * Return the singleton instance of the SSH client.
     * @return the one and only instance of the client
     */
    public static Client getInstance()
    // ==============================
    {
        return Holder.INSTANCE;
    }

    /** Default SSH host */
    public static final String DEFAULT_HOST = "localhost";

    /** Default SSH port */
    public static final int DEFAULT_SSH_PORT = 22;

    /**
     * 15,000 ms, which is 15 seconds.
     */
    private static final int DEFAULT_TIMEOUT = 15_000;

    private int timeout = DEFAULT_TIMEOUT;
    private boolean strict = true;
    private Store mStore;
    private final SshClient sshClient;
    private Map <String, HostConnection> mConns = new HashMap<> ();
    private Map <Path, KeyIdentityProvider> keys = new HashMap<> ();
    private final KeyIdentityProvider defaultIdentityProvider;
    private List <ClientListener> listeners = new CopyOnWriteArrayList<> ();
    private ConfigFile cfgFile = ConfigFile.DEFAULT;
    private KnownHosts knownHosts = KnownHosts.DEFAULT_LENIENT;

    /**
     * Constructor
     */
    protected Client()
    // ===============
    {
        sshClient = SshClient.setUpDefaultClient();
        defaultIdentityProvider = sshClient.getKeyIdentityProvider();
    }

    /**
     * Return the Store with which this SSH context is associated.
     * @return Store containing the configuration of this SSH context
     */
    public Store getStore()
    // ====================
    {
        return mStore;
    }

    /**
     * Subclass method to create the Store for this client.
     * Called once, when the client is initialized.
     * @return the Store object for this client
     */
    protected abstract Store createStore();

    private void init()
    // ================
    {
        // The store has to exist before listeners are added to it. Removing a host or tunnel, or
        // changing one, closes the connection or tunnel matching the old descriptor.
        mStore = createStore();
        mStore.addStoreListener (new StoreListener() {
                @Override
                public void hostRemoved (StoreEvent e) {
                    HostDescriptor host = e.getHostDescriptor();
                    closeConnection (host);
                }

                @Override
                public void hostChanged (StoreEvent e) {
                    HostDescriptor host = (HostDescriptor) e.getOldDescriptor();
                    closeConnection (host);
                }

                @Override
                public void tunnelRemoved (StoreEvent e) {
                    TunnelDescriptor tunnel = e.getTunnelDescriptor();
                    try {
                        closeTunnel (tunnel);
                    }
                    catch (IOException ex) {}
                }

                @Override
                public void tunnelChanged (StoreEvent e) {
                    TunnelDescriptor tunnel = (TunnelDescriptor) e.getOldDescriptor();
                    try {
                        closeTunnel (tunnel);
                    }
                    catch (IOException ex) {}
                }
            });
        // Subclass setup runs before the verifier and resolver are installed, and all of it
        // happens before start().
        initSSHClient();
        sshClient.setServerKeyVerifier (knownHosts.getServerKeyVerifier());
        sshClient.setHostConfigEntryResolver (cfgFile.getHostConfigEntryResolver());
        sshClient.start();
    }

    /**
     * Subclass method to return URL for this client's
     * store resource.
     * @return the URL for this client's store resource
     */
    protected abstract URL getStoreURL();

    /**
     * Subclass method to initialize SSH client configuration parameters.
     * <P>
     * This method provides the hook for initializing the properties of
     * the SshClient object, which is created by this abstract class.
     * It is called before the client is started.
     */
    protected abstract void initSSHClient();

    /** Return the underlying SSH client object
     * @return the SSH client object
     */
    public final SshClient getSSHClient()
    // ===================================
    {
        return sshClient;
    }

    private final ClientSession createSession (HostDescriptor host)
        throws IOException
    // ==============================
    {
        // This local shadows the field, so connecting always uses the 15-second default, while
        // authentication uses the configurable timeout.
        int timeout  = DEFAULT_TIMEOUT;
        ClientSession session = sshClient.connect (host.getUsername(), host.getHostname(), host.getPort()).
            verify(timeout).getSession();
        KeyIdentityProvider kip = KeyIdentityProvider.EMPTY_KEYS_PROVIDER;
        URL keyfile = host.getKeyfile();
        // If a keyfile is given but is not a file: URL, the session is left with no keys. Only a
        // host with no keyfile at all gets the client's default identities.
        if (keyfile != null) {
            Path p = convertFileURLToPath (keyfile);
            if (p != null) {
                // The strict flag decides whether keyfile permissions are checked when the key is
                // loaded.
                kip = new ClientIdentitiesWatcher (Collections.singletonList(p),
                                                   sshClient::getClientIdentityLoader,
                                                   sshClient::getFilePasswordProvider,
                                                   strict);
            }
        }
        else {
            kip = defaultIdentityProvider;
        }
        session.setKeyIdentityProvider (kip);
        initSession (session, host);
        return session;
    }

    /**
     * Return the KnownHosts object for this client.
     * @return the KnownHosts properties object for this client
     */
    protected KnownHosts getKnownHosts()
    // ==========================
    {
        return knownHosts;
    }

    /**
     * Set the known-hosts properties for this client.  The
     * server key verifier of the SSH client is updated
     * if the value changes.
     * @param file the known-hosts properties
     */
    protected void setKnownHosts (KnownHosts file)
    // =================================
    {
        // The check is by reference, so the verifier is replaced only when a different KnownHosts
        // object is passed in.
        if (knownHosts != file) {
            knownHosts = file;
            sshClient.setServerKeyVerifier (file.getServerKeyVerifier());
        }
    }

    /**
     * Return the configuration file properties for this
     * client.
     * @return current configuration file properties
     */
    protected ConfigFile getConfigFile()
    // ==================================
    {
        return cfgFile;
    }

    /**
     * Set the configuration file properties for this client
     * and update the host config entry resolver of the SSH client.
     * @param cfg the configuration file properties
     */
    protected void setConfigFile (ConfigFile cfg)
    // ===================================
    {
        // The guard tests the current field, not the argument, so a null cfg is stored and then
        // dereferenced.
        if (cfgFile != null) {
            cfgFile = cfg;
            sshClient.setHostConfigEntryResolver (cfg.getHostConfigEntryResolver());
        }
    }

    /**
     * Set the default timeout for authenticating connections.
     * @param timeout default timeout for new connections, in milliseconds
     */
    protected final void setTimeout (int timeout)
    // ======================================
    {
        this.timeout = timeout;
    }

    /**
     * Get the default timeout for authenticating connections.
     * @return the default timeout, in milliseconds
     */
    protected final int getTimeout()
    // ==============================
    {
        return timeout;
    }

    /**
     * Set whether to check file permissions on the keyfiles.
     * By default, this parameter is set to true.
     * @param strict set true if file permissions will be checked
     */
    protected final void setStrictKeyfilePermissions (boolean strict)
    // ===========================================================
    {
        this.strict = strict;
    }

    /**
     * Return whether keyfile permissions will be checked.
     * @return true if permissions will be strictly enforced
     * @see #setStrictKeyfilePermissions(boolean)
     */
    protected final boolean isStrictKeyfilePermissions()
    // ==================================================
    {
        return strict;
    }

    /**
     * Callback used to add subclass-specific initialization
     * @param session the session being initialized
     * @param host the host the session connects to
     */
    protected abstract void initSession (ClientSession session, HostDescriptor host);

    /**
     * Open a connection as needed to the specified SSH host, and return
     * the corresponding connection object.
     * @param host the SSH host description
     * @return HostConnection the object representing the connection
     */
    public final synchronized HostConnection openConnection (HostDescriptor host)
        throws IOException
    // ===================================================
    {
        String name = host.getName();
        HostConnection conn = null;
        // Reuse an established connection
        conn = mConns.get (name);
        if (conn == null) {
            ClientSession session = createSession(host);
            // The connection is cached only after authentication succeeds. A failed verify throws,
            // the session is closed, and nothing is stored.
            try {
                AuthFuture af = session.auth();
                af.verify (timeout);
            }
            catch (IOException | RuntimeException ex) {
                session.close (true);
                throw ex;
            }
            conn = new HostConnection (this, session, host);
            fireConnectionOpened (conn);
            mConns.put (name, conn);
        }
        return conn;
    }

    /**
     * Close the SSH connection associated with a given HostDescriptor
     * @param host the host descrption
     */
    public final synchronized void closeConnection (HostDescriptor host)
    {
        String name = host.getName();
        // Removing the entry first means a second close of the same host does nothing.
        HostConnection conn = mConns.remove (name);
        if (conn != null) {
            conn.disconnect();
            fireConnectionClosed (conn);
        }
    }

    /**
     * Return whether the given host has an open connection
     * @param host the host description
     * @return true if the host is currently open
     */
    public final boolean isConnectionOpen (HostDescriptor host)
    // =====================================================
    {
        String name = host.getName();
        // This reads the map without synchronizing, unlike the methods that open and close
        // connections.
        return mConns.containsKey(name);
    }

    /**
     * Open a tunnel as needed to the specified port, and return
     * the corresponding tunnel object. If the underlying connection
     * is not already established, it is opened automatically.
     * @param tunnelDesc the object describing the tunnel
     * @return Tunnel the object representing the connection
     */
    public final synchronized Tunnel openTunnel (TunnelDescriptor tunnelDesc)
        throws IOException
    // ===============================================================
    {
        HostDescriptor host = tunnelDesc.getHost();
        HostConnection conn = openConnection (host);
        // If no connection exists, it is opened first. openConnection never returns null, so a
        // failure shows up as an IOException.
        return (conn != null) ? conn.openTunnel (tunnelDesc) : null;
    }

    /**
     * Close the tunnel specified by the TunnelDescriptor.
     * If no corresponding connection is found, no action is taken.
     * @param tunnelDesc the tunnel descriptor describing the tunnel
     * @exception IOException from called method
     */
    public final void closeTunnel (TunnelDescriptor tunnelDesc)
        throws IOException
    // ===================================================================================
    {
        HostDescriptor host = tunnelDesc.getHost();
        String connName = host.getName();
        // closeTunnel never opens a connection, so if the host has no cached connection nothing
        // happens.
        HostConnection conn = mConns.get(connName);
        if (conn != null) {
            conn.closeTunnel (tunnelDesc);
        }
    }

    /**
     * Return whether the TunnelDescriptor corresponds to an open tunnel
     * @param desc the TunnelDescriptor desribing the tunnel connection
     * @return true if an open tunnel corresponds to the TunnelDescriptor
     */
    public final boolean isTunnelOpen (TunnelDescriptor desc)
    // =====================================
    {
        HostDescriptor host = desc.getHost();
        String connName = host.getName();
        HostConnection conn = mConns.get(connName);
        return ((conn != null) && conn.isTunnelOpen (desc));
    }

    /**
     * Creates and tests the specified SSH
     * connection and then immediately closes it.
     * @param host the host description
     * @exception IOException if the test fails
     */
    public final void testConnection (HostDescriptor host)
        throws IOException
    // ===============================
    {
        ClientSession session = createSession (host);
        try {
            AuthFuture af = session.auth();
            af.verify (timeout);
        }
        finally {
            // The test session is closed right away and is never cached or reported to listeners.
            session.close();
        }
        return;
    }

    /**
     * Add listener for low-level SSH events
     * @param l the listener to add
     */
    public final void addListener (ClientListener l)
        { listeners.add (l); }

    /**
     * Remove listener for low-level SSH events
     * @param l the listener to remove
     */
    public final void removeListener (ClientListener l)
        { listeners.remove (l); }

    final void fireConnectionOpened (HostConnection conn)
    // =====================================================
    {
        // The event is created only once at least one listener is registered, and all listeners
        // then share the same event object.
        ClientEvent e = null;
        for (ClientListener l : listeners) {
            if (e == null) {
                e = new ClientEvent (this, EventType.SESSION_OPENED, conn);
            }
            l.connectionOpened (e);
        }
    }

    final void fireConnectionClosed (HostConnection conn)
    // ===============================================
    {
        ClientEvent e = null;
        for (ClientListener l : listeners) {
            if (e == null) {
                e = new ClientEvent (this, EventType.SESSION_CLOSED, conn);
            }
            l.connectionClosed (e);
        }
    }

    final void fireTunnelOpened (Tunnel tunnel)
    // =========================================
    {
        ClientEvent e = null;
        for (ClientListener l : listeners) {
            if (e == null) {
                e = new ClientEvent (this, EventType.TUNNEL_OPENED, tunnel);
            }
            l.tunnelOpened (e);
        }
    }

    final void fireTunnelClosed (Tunnel tunnel)
    // ==========================================
    {
        ClientEvent e = null;
        for (ClientListener l : listeners) {
            if (e == null) {
                e = new ClientEvent (this, EventType.TUNNEL_CLOSED, tunnel);
            }
            l.tunnelClosed (e);
        }
    }
}
