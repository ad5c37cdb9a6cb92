// Stand-in for the maker's cloud SDK type com.oracle.bmc.auth.ConfigFileAuthenticationDetailsProvider.
package com.oracle.bmc.auth;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Authentication details read from one profile of an OCI config file (INI form: "[NAME]"
 * sections of key=value lines, DEFAULT values inherited by the other sections).
 */
public class ConfigFileAuthenticationDetailsProvider implements AuthenticationDetailsProvider {
    private final String profile;
    private final Map<String, String> values;

    /**
     * This stub reads no key_file and loads no private key, unlike the SDK class, which supplies
     * the key named by key_file through getPrivateKey.
     */
    public ConfigFileAuthenticationDetailsProvider(String configurationFilePath, String profile) throws IOException {
        this.profile = profile == null ? "DEFAULT" : profile;
        String path = configurationFilePath.startsWith("~")
                ? System.getProperty("user.home") + configurationFilePath.substring(1) : configurationFilePath;
        List<String> lines = Files.readAllLines(Path.of(path));
        Map<String, String> defaults = new HashMap<>();
        Map<String, String> own = new HashMap<>();
        String section = null;
        boolean found = false;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim();
                found |= section.equals(this.profile);
                continue;
            }
            int eq = line.indexOf('=');
            if (eq < 0 || section == null) {
                continue;
            }
            String key = line.substring(0, eq).trim();
            String value = line.substring(eq + 1).trim();
            if (section.equals("DEFAULT")) {
                defaults.put(key, value);
            }
            if (section.equals(this.profile)) {
                own.put(key, value);
            }
        }
        if (!found) {
            throw new IllegalArgumentException("No profile named " + this.profile + " exists in the configuration file");
        }
        this.values = new HashMap<>(defaults);
        this.values.putAll(own);
    }

    public ConfigFileAuthenticationDetailsProvider(String profile) throws IOException {
        this("~/.oci/config", profile);
    }

    public String getProfile() {
        return profile;
    }

    /** A value of the profile, or null. */
    public String getProperty(String key) {
        return values.get(key);
    }

    /**
     * Gives the profile's region text, or null, in this stub; the SDK class gives a Region object
     * instead.
     */
    public String getRegion() {
        return values.get("region");
    }

    @Override
    public String getTenantId() {
        return values.get("tenancy");
    }

    @Override
    public String getUserId() {
        return values.get("user");
    }

    @Override
    public String getFingerprint() {
        return values.get("fingerprint");
    }

    @Override
    public String getKeyId() {
        return getTenantId() + "/" + getUserId() + "/" + getFingerprint();
    }

    /** The region of a parsed config file profile, or null when it names none. */
    public static com.oracle.bmc.Region getRegionFromConfigFile(com.oracle.bmc.ConfigFileReader.ConfigFile configFile) {
        String region = configFile.get("region");
        return region == null || region.isBlank() ? null : com.oracle.bmc.Region.fromRegionCodeOrId(region);
    }
}
