/*
 * Holds how to authenticate to OCI. With API_KEY it carries a config file path and a profile name,
 * filled with "~/.oci/config" resolved to an absolute path and "DEFAULT" when none is given. With
 * RESOURCE_PRINCIPAL both stay null. getKeyFile reads key_file from that profile, and getTenancyId
 * finds the tenancy from either the config file or the instance metadata. Every setter clears the
 * cached tenancy ID so that a later call computes it again.
 */
package oracle.dbtools.extension.rcv.models;

import com.oracle.bmc.ConfigFileReader;
import com.oracle.bmc.auth.AuthenticationDetailsProvider;
import com.oracle.bmc.auth.ConfigFileAuthenticationDetailsProvider;

import java.io.IOException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.regex.Matcher;

import oracle.dbtools.extension.rcv.oci.InstanceMetadata;
import oracle.dbtools.extension.rcv.oci.InstanceMetadataClient;

public class OCIAuthentication {
    private Method method;

    private String configFile;
    private String profileName;
    private static final String DEFAULT_CONFIG_FILE = "~/.oci/config";
    private static final String DEFAULT_PROFILE = "DEFAULT";

    private String tenancyId;

    public enum Method {
        RESOURCE_PRINCIPAL,
        API_KEY
    }

    public OCIAuthentication() {
        this(Method.API_KEY);
    }

    public OCIAuthentication(Method method) {
        this(method, null, null);
    }

    public OCIAuthentication(Method method, String configFile) {
        this(method, configFile, null);
    }

    /**
     * setMethod must run first, because the other two setters read method. For API_KEY a null
     * profile or file then becomes the default. For RESOURCE_PRINCIPAL a non-null one throws
     * IllegalArgumentException.
     */
    public OCIAuthentication(Method method, String configFile, String profileName) {
        setMethod(method);
        setProfileName(profileName);
        setConfigFile(configFile);
    }

    public Method getMethod() {
        return method;
    }

    public String getConfigFile() {
        return configFile;
    }

    public String getProfileName() {
        return profileName;
    }

    /**
     * Switching to RESOURCE_PRINCIPAL drops the file and profile. Switching to API_KEY keeps any
     * values already set and fills only the missing ones.
     */
    public void setMethod(Method method) {
        if (method == null) {
            throw new IllegalArgumentException("method cannot be null");
        }
    
        this.method = method;
        this.tenancyId = null;

        if (method.equals(Method.RESOURCE_PRINCIPAL)) {
            this.configFile = null;
            this.profileName = null;
        } else {
            if (this.configFile == null) {
                this.configFile = resolvePath(DEFAULT_CONFIG_FILE);
            }
            if (this.profileName == null) {
                this.profileName = DEFAULT_PROFILE;
            }
        }
    }

    public void setProfileName(String profileName) {
        if (method.equals(Method.RESOURCE_PRINCIPAL) && profileName != null) {
            throw new IllegalArgumentException("profileName cannot be used with RESOURCE_PRINCIPAL");
        }
    
        this.tenancyId = null;
        if (method.equals(Method.API_KEY) && profileName == null) {
            this.profileName = DEFAULT_PROFILE;
        } else {
            this.profileName = profileName;
        }

    }

    /**
     * Under RESOURCE_PRINCIPAL a null argument is accepted but stores nothing, so configFile stays
     * as setMethod left it.
     */
    public void setConfigFile(String configFile) {
        if (method.equals(Method.RESOURCE_PRINCIPAL) && configFile != null) {
            throw new IllegalArgumentException("configFile cannot be used with RESOURCE_PRINCIPAL");
        }

        this.tenancyId = null;
        if (method.equals(Method.API_KEY)) {
            String configFilePath = configFile;  
            if (configFilePath == null) {
                configFilePath = DEFAULT_CONFIG_FILE;
            }
            
            this.configFile = resolvePath(configFilePath); 
        }
    }    

    private static String resolvePath(String filePath) {
        // expand the tilde ('~') to the home directory if present
        Path path = Paths.get(filePath.replaceFirst("^~", Matcher.quoteReplacement(System.getProperty("user.home"))));
        
        return path.toAbsolutePath().toString();
    }

    /**
     * Returns null for RESOURCE_PRINCIPAL. A key_file path that is relative or starts with a tilde
     * is resolved the same way as the config file.
     */
    public String getKeyFile() {
        if(!method.equals(Method.API_KEY)) {
            return null;
        }

        try {
            ConfigFileReader.ConfigFile configFileReader = ConfigFileReader.parse(getConfigFile(), getProfileName());
            String keyFile = configFileReader.get("key_file");
            if (keyFile == null) {
                throw new IllegalArgumentException("key_file is not configured");
            }

            return resolvePath(keyFile);
        } catch (IOException e) {
            throw new RuntimeException("Failed to read OCI config file", e);
        }
    }

    /**
     * With API_KEY the tenancy comes from the configured profile and is kept until a setter clears
     * it. The instance-metadata branch returns its answer without storing it, so each call queries
     * again. Failures surface as a RuntimeException that wraps the cause.
     */
    public String getTenancyId() {
        if (tenancyId == null) {
            if (!method.equals(Method.API_KEY)) {
                try {
                    InstanceMetadata instanceMetadata = InstanceMetadata.getInstanceMetadata(InstanceMetadataClient.getInstanceMetadataResponse());

                    return instanceMetadata.getTenantId();
                } catch (IOException | InterruptedException e) {
                    throw new RuntimeException(e);
                }   
            } else {
                try {
                    AuthenticationDetailsProvider provider = new ConfigFileAuthenticationDetailsProvider(getConfigFile(),
                                                                                                         getProfileName());
                    tenancyId = provider.getTenantId();
                } catch (Exception e) {
                    throw new RuntimeException("Failed to get tenancy ID", e);
                }
            }
        }

        return tenancyId;
    }
}
