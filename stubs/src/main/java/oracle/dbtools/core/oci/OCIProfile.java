// Stand-in for the maker's OCI client library: one profile (section) of an OCI config file.
package oracle.dbtools.core.oci;

import java.io.File;
import java.util.Collections;
import java.util.Map;

public class OCIProfile implements AuthenticationProvider {
    private final String name;
    private final File configFile;
    private final Map<String, String> properties;

    OCIProfile(String name, File configFile, Map<String, String> properties) {
        this.name = name;
        this.configFile = configFile;
        this.properties = properties;
    }

    public String getName() {
        return name;
    }

    public File getConfigFile() {
        return configFile;
    }

    /**
     * A value of the profile ("user", "tenancy", "region", "key_file", ...); "ProfileName" gives the
     * profile's name.
     */
    public String getAuthenticationProperty(String key) {
        if ("ProfileName".equals(key)) {
            return name;
        }
        return properties.get(key);
    }

    public Map<String, String> getProperties() {
        return Collections.unmodifiableMap(properties);
    }

    public String getTenantId() {
        return properties.get("tenancy");
    }

    public String getRegion() {
        return properties.get("region");
    }

    /** The cloud SDK's authentication details of this profile (read again from the config file). */
    public com.oracle.bmc.auth.AuthenticationDetailsProvider getAuthenticationDetailsProvider() throws java.io.IOException {
        return new com.oracle.bmc.auth.ConfigFileAuthenticationDetailsProvider(configFile.getPath(), name);
    }

    /** The cloud SDK's authentication details of this profile. */
    @Override
    public com.oracle.bmc.auth.AbstractAuthenticationDetailsProvider getAuthenticationProvider() {
        try {
            return getAuthenticationDetailsProvider();
        } catch (java.io.IOException e) {
            throw new java.io.UncheckedIOException(e);
        }
    }

    @Override
    public String toString() {
        return name;
    }
}
