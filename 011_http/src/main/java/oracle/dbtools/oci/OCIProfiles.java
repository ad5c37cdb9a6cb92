/*
 * Reads an OCI config file once, in the constructor. load keeps section names in the order they
 * first appear and stores every value under "section/key". Once the file has been read, it copies
 * each DEFAULT value into every profile that lacks that key. The getters read that map.
 * getOciClient refuses a profile that the file does not declare.
 */
package oracle.dbtools.oci;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * The profiles of an OCI config file (INI form: "[NAME]" sections of "key=value" lines; the
 * DEFAULT section supplies values the other sections leave out). The file is the one named by the
 * OCI_SQLCL_CONFIG_FILE system property or environment variable, else ~/.oci/config.
 */
public class OCIProfiles {

	/**
	 * Checked first as a system property, then as an environment variable of the same name.
	 */
	public static final String CONFIG_FILE_PROPERTY = "OCI_SQLCL_CONFIG_FILE";
	public static final String DEFAULT_PROFILE = "DEFAULT";

	private final File m_configFile;
	private final Properties m_properties = new Properties();
	private final List<String> m_profiles = new ArrayList<String>();

	public OCIProfiles() throws IOException {
		this(defaultConfigFile());
	}

	public OCIProfiles(File configFile) throws IOException {
		m_configFile = configFile;
		load();
	}

	public static File defaultConfigFile() {
		String path = System.getProperty(CONFIG_FILE_PROPERTY);
		// An empty value counts as unset, so the environment variable is tried next.
		if (path == null || path.isEmpty()) {
			path = System.getenv(CONFIG_FILE_PROPERTY);
		}
		if (path == null || path.isEmpty()) {
			path = System.getProperty("user.home") + File.separator + ".oci" + File.separator + "config";
		}
		return new File(expandHome(path));
	}

	static String expandHome(String path) {
		// Only "~" alone or followed by a separator is expanded, so "~/.oci/config" becomes the
		// home directory plus "/.oci/config" and "~x/config" stays as it is.
		if (path != null && (path.equals("~") || path.startsWith("~/") || path.startsWith("~\\"))) {
			return System.getProperty("user.home") + path.substring(1);
		}
		return path;
	}

	private void load() throws IOException {
		// A missing path or a directory fails here, before any reading.
		if (!m_configFile.isFile()) {
			throw new IOException("OCI config file " + m_configFile + " not found");
		}
		Properties defaults = new Properties();
		// Stays null until the first header, so key lines before it are skipped.
		String section = null;
		try (BufferedReader r = Files.newBufferedReader(m_configFile.toPath(), StandardCharsets.UTF_8)) {
			String line;
			while ((line = r.readLine()) != null) {
				line = line.trim();
				// Only whole-line comments are skipped, so text after a value on the same line
				// stays part of the value.
				if (line.isEmpty() || line.startsWith("#") || line.startsWith(";")) {
					continue;
				}
				if (line.startsWith("[") && line.endsWith("]")) {
					// "[ DEV ]" gives "DEV". A repeated header reopens the same section, and its
					// later keys overwrite earlier ones.
					section = line.substring(1, line.length() - 1).trim();
					if (!m_profiles.contains(section)) {
						m_profiles.add(section);
					}
					continue;
				}
				int eq = line.indexOf('=');
				// eq < 1 skips lines without '=' and lines that start with '=', which have an
				// empty key.
				if (section == null || eq < 1) {
					continue;
				}
				String key = line.substring(0, eq).trim();
				// The split is at the first '=', so "a=b=c" gives key "a" and value "b=c".
				String value = line.substring(eq + 1).trim();
				m_properties.setProperty(section + "/" + key, value);
				if (DEFAULT_PROFILE.equals(section)) {
					defaults.setProperty(key, value);
				}
			}
		}
		// Runs after the whole file is read, so a DEFAULT section anywhere in the file applies.
		// With region=x under DEFAULT and no region under [DEV], DEV/region becomes x.
		for (String profile : m_profiles) {
			for (String key : defaults.stringPropertyNames()) {
				if (m_properties.getProperty(profile + "/" + key) == null) {
					m_properties.setProperty(profile + "/" + key, defaults.getProperty(key));
				}
			}
		}
	}

	public File getConfigFile() {
		return m_configFile;
	}

	/**
	 * Every value as "profile/key".
	 */
	public Properties getProperties() {
		// The live map is returned, so changes made through it affect later lookups.
		return m_properties;
	}

	public List<String> listProfiles() {
		// A copy, so callers cannot change the profile list.
		return new ArrayList<String>(m_profiles);
	}

	public String getProperty(String profile, String key) {
		return m_properties.getProperty(profile + "/" + key);
	}

	/**
	 * A REST client signing its requests with the named profile's key.
	 */
	public OCIRESTClient getOciClient(String profile) throws IOException, GeneralSecurityException {
		// A null or undeclared profile fails with an IOException naming the config file.
		if (profile == null || !m_profiles.contains(profile)) {
			throw new IOException("Profile " + profile + " does not exist in " + m_configFile);
		}
		return new OCIRESTClient(profile, this);
	}
}
