// Stand-in for the maker's OCI client library: the profiles of an OCI config file in INI form
// ("[NAME]" sections of key=value lines, DEFAULT values inherited by the other sections).
package oracle.dbtools.core.oci;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class OCIProfiles {
    public static final String CONFIG_FILE_PROPERTY = "OCI_SQLCL_CONFIG_FILE";

    private final File configFile;
    private final Map<String, Map<String, String>> profiles;

    private OCIProfiles(File configFile, Map<String, Map<String, String>> profiles) {
        this.configFile = configFile;
        this.profiles = profiles;
    }

    public static Builder builder() {
        return new Builder();
    }

    public File getConfigFile() {
        return configFile;
    }

    public List<String> listProfiles() {
        return new ArrayList<>(profiles.keySet());
    }

    /** The named profile, or null when the file has none of that name. */
    public OCIProfile getProfile(String name) {
        Map<String, String> p = name == null ? null : profiles.get(name);
        return p == null ? null : new OCIProfile(name, configFile, p);
    }

    /** The default config file: the OCI_SQLCL_CONFIG_FILE system property or environment variable, else ~/.oci/config. */
    public static String defaultConfigPath() {
        String path = System.getProperty(CONFIG_FILE_PROPERTY);
        if (path == null || path.isEmpty()) {
            path = System.getenv(CONFIG_FILE_PROPERTY);
        }
        if (path == null || path.isEmpty()) {
            path = "~/.oci/config";
        }
        return path;
    }

    static String expandHome(String path) {
        if (path != null && (path.equals("~") || path.startsWith("~/"))) {
            return System.getProperty("user.home") + path.substring(1);
        }
        return path;
    }

    public static final class Builder {
        private String configPath;

        private Builder() {
        }

        public Builder configPath(String configPath) {
            this.configPath = configPath;
            return this;
        }

        public OCIProfiles build() throws IOException {
            File file = new File(expandHome(configPath != null ? configPath : defaultConfigPath()));
            if (!file.isFile()) {
                throw new IOException("OCI config file " + file + " not found");
            }
            Map<String, Map<String, String>> sections = new LinkedHashMap<>();
            Map<String, String> current = null;
            try (BufferedReader r = Files.newBufferedReader(file.toPath(), StandardCharsets.UTF_8)) {
                String line;
                while ((line = r.readLine()) != null) {
                    line = line.trim();
                    if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                        continue;
                    }
                    if (line.startsWith("[") && line.endsWith("]")) {
                        current = sections.computeIfAbsent(line.substring(1, line.length() - 1).trim(), k -> new LinkedHashMap<>());
                    } else if (current != null && line.indexOf('=') > 0) {
                        int eq = line.indexOf('=');
                        current.put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
                    }
                }
            }
            Map<String, String> defaults = sections.get("DEFAULT");
            if (defaults != null) {
                for (Map<String, String> section : sections.values()) {
                    for (Map.Entry<String, String> e : defaults.entrySet()) {
                        section.putIfAbsent(e.getKey(), e.getValue());
                    }
                }
            }
            return new OCIProfiles(file, sections);
        }
    }
}
