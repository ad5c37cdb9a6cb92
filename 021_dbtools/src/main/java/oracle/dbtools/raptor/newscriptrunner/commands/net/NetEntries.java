package oracle.dbtools.raptor.newscriptrunner.commands.net;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

/**
 * Net shortcuts: short names standing for connect identifiers, kept in the file
 * &lt;user.home&gt;/.sqlcl/net.properties. The connect command looks a connect identifier up
 * here when it names no tnsnames entry.
 */
public final class NetEntries {

	private static NetEntries instance;

	private final File file;
	/**
	 * Keys ignore case, so "Prod" and "PROD" are the same shortcut and the later put replaces the
	 * earlier.
	 */
	private final Map<String, String> entries = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

	private NetEntries(File file) {
		this.file = file;
		load();
	}

	public static synchronized NetEntries getInstance() {
		if (instance == null) {
			// Created once, so the file is read only at first use. Later changes to the file from
			// outside are not seen.
			instance = new NetEntries(new File(new File(System.getProperty("user.home"), ".sqlcl"), "net.properties"));
		}
		return instance;
	}

	/**
	 * The connect identifier saved under the name, or null.
	 */
	public synchronized String get(String name) {
		return name == null ? null : entries.get(name);
	}

	public synchronized void put(String name, String value) {
		entries.put(name, value);
		// Every change rewrites the whole file from the in-memory entries.
		save();
	}

	public synchronized String remove(String name) {
		String old = entries.remove(name);
		save();
		return old;
	}

	public synchronized Map<String, String> getAll() {
		// Returns a copy, so callers cannot change the stored entries.
		return new TreeMap<>(entries);
	}

	private void load() {
		if (file.isFile()) {
			Properties props = new Properties();
			try (InputStream in = Files.newInputStream(file.toPath())) {
				props.load(in);
				for (String key : props.stringPropertyNames()) {
					entries.put(key, props.getProperty(key));
				}
			} catch (IOException e) {
				// an unreadable file gives no shortcuts
			}
		}
	}

	private void save() {
		Properties props = new Properties();
		props.putAll(entries);
		try {
			// Creates the .sqlcl folder the first time something is saved.
			Files.createDirectories(file.getParentFile().toPath());
			try (OutputStream out = Files.newOutputStream(file.toPath())) {
				props.store(out, "net shortcuts");
			}
		} catch (IOException e) {
			// kept in memory only
		}
	}
}
