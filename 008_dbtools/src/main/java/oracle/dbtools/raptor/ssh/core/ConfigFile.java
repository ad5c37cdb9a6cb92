package oracle.dbtools.raptor.ssh.core;

import java.nio.file.Path;

import org.apache.sshd.client.config.hosts.ConfigFileHostEntryResolver;
import org.apache.sshd.client.config.hosts.DefaultConfigFileHostEntryResolver;
import org.apache.sshd.client.config.hosts.HostConfigEntryResolver;

/**
 * Object encapsulating a well-defined configuration file
 */
public interface ConfigFile
// =========================
{
    /** The default configuration file<br>
     * == comparable to Unix ~/.ssh/config */
    public static ConfigFile DEFAULT = new ConfigFile() {
            @Override
            public HostConfigEntryResolver getHostConfigEntryResolver() {
                // Uses the resolver's default user configuration file.
                return DefaultConfigFileHostEntryResolver.INSTANCE;
            }
            
        };

    /** Null configuration file<br>
     * == No configuration file */
    public static ConfigFile NONE = new ConfigFile() {
            @Override
            public HostConfigEntryResolver getHostConfigEntryResolver() {
                // Resolves no host entries, so host names are used exactly as given.
                return HostConfigEntryResolver.EMPTY;
            }
            
        };
    
    /** Return the HostConfigEntryResolver
     * @return the resolver for this configuration file
     */
    public HostConfigEntryResolver getHostConfigEntryResolver();

    /** Return a ConfigFile for the specified configuration file
     * @param file the configuration file
     * @return the ConfigFile for the specified file
     */
    public static ConfigFile configFileFor(Path file) {
        // A new resolver is made on each call, so every call to getHostConfigEntryResolver returns
        // a separate instance.
        return () -> new ConfigFileHostEntryResolver (file);
    } 
}
