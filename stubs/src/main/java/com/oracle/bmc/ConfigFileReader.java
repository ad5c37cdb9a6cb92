// Stand-in for the maker's cloud SDK type com.oracle.bmc.ConfigFileReader.
package com.oracle.bmc;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Reads an OCI config file (INI form: "[PROFILE]" sections of key=value lines; DEFAULT values are
 * inherited by the other profiles).
 */
public final class ConfigFileReader {
    public static final String DEFAULT_FILE_PATH = "~/.oci/config";
    public static final String DEFAULT_PROFILE_NAME = "DEFAULT";

    private ConfigFileReader() {
    }

    /**
     * This stub reads only ~/.oci/config; the SDK's parseDefault also falls back to
     * ~/.oraclebmc/config when that file is missing.
     */
    public static ConfigFile parseDefault() throws IOException {
        return parse(DEFAULT_FILE_PATH, null);
    }

    public static ConfigFile parse(String configurationFilePath) throws IOException {
        return parse(configurationFilePath, null);
    }

    /**
     * @throws IllegalArgumentException when the profile is not in the file
     */
    public static ConfigFile parse(String configurationFilePath, String profile) throws IOException {
        String file = configurationFilePath.startsWith("~")
                ? System.getProperty("user.home") + configurationFilePath.substring(1) : configurationFilePath;
        Path path = Paths.get(file);
        if (!Files.exists(path)) {
            throw new FileNotFoundException("Configuration file at " + file + " does not exist");
        }
        String wanted = profile == null ? DEFAULT_PROFILE_NAME : profile;
        List<String> lines = Files.readAllLines(path);
        Map<String, Map<String, String>> sections = new HashMap<>();
        String section = null;
        for (String raw : lines) {
            String line = raw.trim();
            if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
                continue;
            }
            if (line.startsWith("[") && line.endsWith("]")) {
                section = line.substring(1, line.length() - 1).trim();
                sections.computeIfAbsent(section, k -> new HashMap<>());
                continue;
            }
            int eq = line.indexOf('=');
            if (eq < 0 || section == null) {
                continue;
            }
            sections.get(section).put(line.substring(0, eq).trim(), line.substring(eq + 1).trim());
        }
        if (!sections.containsKey(wanted)) {
            throw new IllegalArgumentException("No profile named " + wanted + " exists in the configuration file");
        }
        Map<String, String> values = new HashMap<>(sections.getOrDefault(DEFAULT_PROFILE_NAME, new HashMap<>()));
        values.putAll(sections.get(wanted));
        return new ConfigFile(values, wanted, file);
    }

    /** The values of one profile. */
    public static final class ConfigFile {
        private final Map<String, String> values;
        private final String profile;
        private final String path;

        private ConfigFile(Map<String, String> values, String profile, String path) {
            this.values = values;
            this.profile = profile;
            this.path = path;
        }

        /** The value of the key, or null. */
        public String get(String key) {
            return values.get(key);
        }

        public String getProfile() {
            return profile;
        }

        public String getPath() {
            return path;
        }
    }
}
