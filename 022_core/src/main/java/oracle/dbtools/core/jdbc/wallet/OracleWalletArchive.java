package oracle.dbtools.core.jdbc.wallet;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.sql.SQLException;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import oracle.dbtools.core.jdbc.DataSourceBuilder;
import oracle.dbtools.core.jdbc.DataSourceConfigurator;
import oracle.dbtools.core.jdbc.OracleDataSources;
import oracle.dbtools.core.jdbc.tns.TNSEntry;
import oracle.dbtools.core.jdbc.tns.TNSNames;

/**
 * A cloud wallet archive (zip holding tnsnames.ora, sqlnet.ora, wallet files and optionally
 * dbtools.properties). As a configurator it unpacks itself into a private folder, points the
 * driver's tns_admin and wallet location there and connects to a service alias of its tnsnames.ora.
 */
public final class OracleWalletArchive implements DataSourceConfigurator {

	private static final String TNSNAMES = "tnsnames.ora";
	private static final String THIN_PREFIX = "jdbc:oracle:thin:@";

	public static final class Builder {
		private final Map<String, byte[]> files;
		private DatabaseToolsProperties databaseToolsProperties;

		private Builder(Map<String, byte[]> files, DatabaseToolsProperties props) {
			// The map is copied, so a builder from modify() never shares a map with the archive it
			// came from. The byte arrays themselves are still shared.
			this.files = new LinkedHashMap<>(files);
			this.databaseToolsProperties = props;
		}

		public Builder databaseToolsProperties(DatabaseToolsProperties props) {
			// Null resets to empty properties, so build() never receives a null.
			this.databaseToolsProperties = props != null ? props : DatabaseToolsProperties.empty();
			return this;
		}

		public OracleWalletArchive build() {
			return new OracleWalletArchive(files, databaseToolsProperties);
		}
	}

	/**
	 * Reads the zip; entries in sub-folders are kept under their file name only. A stream that is
	 * not a zip, or holds no entries, fails.
	 */
	public static Builder builder(InputStream zip) throws IOException {
		Map<String, byte[]> files = new LinkedHashMap<>();
		try (ZipInputStream in = new ZipInputStream(zip)) {
			ZipEntry e;
			while ((e = in.getNextEntry()) != null) {
				if (e.isDirectory()) {
					continue;
				}
				String name = e.getName();
				// Keeps what follows the last '/' or '\'. For example, "wallet/tnsnames.ora"
				// becomes "tnsnames.ora". A name with neither separator is kept whole. When two
				// folders hold the same file name, the later entry wins.
				name = name.substring(Math.max(name.lastIndexOf('/'), name.lastIndexOf('\\')) + 1);
				ByteArrayOutputStream out = new ByteArrayOutputStream();
				in.transferTo(out);
				files.put(name, out.toByteArray());
			}
		}
		// ZipInputStream reports a stream that is not a zip as having no entries, so this check is
		// what rejects it.
		if (files.isEmpty()) {
			throw new IOException("not a wallet archive: no entries");
		}
		DatabaseToolsProperties props = DatabaseToolsProperties.empty();
		byte[] dbtools = files.get(DatabaseToolsProperties.FILE_NAME);
		if (dbtools != null) {
			props = DatabaseToolsProperties.read(new ByteArrayInputStream(dbtools));
		}
		return new Builder(files, props);
	}

	public static OracleWalletArchive read(InputStream zip) throws IOException {
		return builder(zip).build();
	}

	private final Map<String, byte[]> files;
	private final DatabaseToolsProperties databaseToolsProperties;
	private final TNSNames tnsNames;
	private Path unpacked;

	private OracleWalletArchive(Map<String, byte[]> files, DatabaseToolsProperties props) {
		// The map is unmodifiable, so the name set handed out by fileNames() cannot change the
		// archive.
		this.files = Collections.unmodifiableMap(new LinkedHashMap<>(files));
		this.databaseToolsProperties = props != null ? props : DatabaseToolsProperties.empty();
		byte[] tns = files.get(TNSNAMES);
		try {
			// A missing tnsnames.ora gives an empty list, which makes isConfigurable false rather
			// than failing here. A parse error is rethrown unchecked, because build() declares no
			// IOException.
			this.tnsNames = tns == null ? TNSNames.empty() : TNSNames.read(new ByteArrayInputStream(tns));
		} catch (IOException e) {
			throw new java.io.UncheckedIOException(e);
		}
	}

	public DatabaseToolsProperties getDatabaseToolsProperties() {
		return databaseToolsProperties;
	}

	public TNSNames getTNSNames() {
		return tnsNames;
	}

	/** The archive's file names. */
	public java.util.Set<String> fileNames() {
		return files.keySet();
	}

	/** Usable for connecting: it names at least one service. */
	public boolean isConfigurable() {
		return !tnsNames.isEmpty();
	}

	public Builder modify() {
		return new Builder(files, databaseToolsProperties);
	}

	/**
	 * The alias is the builder's service alias when it names one ("@" or none means the default),
	 * else the archive's default alias, else the first alias of tnsnames.ora.
	 */
	@Override
	public void configure(DataSourceBuilder<?> dataSourceBuilder) throws SQLException, IOException {
		if (!isConfigurable()) {
			throw new SQLException("The wallet archive holds no tnsnames.ora entries");
		}
		// The folder is unpacked before both properties are set, so they point at files that
		// exist.
		Path dir = unpack();
		dataSourceBuilder.connectionProperty("oracle.net.tns_admin", dir.toString());
		dataSourceBuilder.connectionProperty("oracle.net.wallet_location", dir.toString());

		String alias = null;
		if (dataSourceBuilder instanceof OracleDataSources.Builder) {
			alias = ((OracleDataSources.Builder) dataSourceBuilder).serviceAlias();
		}
		// An alias of "@" counts the same as no alias.
		if (alias == null || alias.isEmpty() || alias.equals("@")) {
			alias = databaseToolsProperties.serviceAlias();
		}
		if (alias == null || alias.isEmpty()) {
			// Relies on the isConfigurable check above for a first alias to exist.
			alias = tnsNames.nsNames().iterator().next();
		}
		TNSEntry entry = tnsNames.getTNSEntry(alias);
		if (entry == null) {
			// The SQLState and vendor code 12154 match the text's ORA-12154.
			throw new SQLException("ORA-12154: Cannot connect to database. Could not find alias " + alias
					+ " in the wallet's tnsnames.ora.", "08006", 12154);
		}
		dataSourceBuilder.url(THIN_PREFIX + entry.getConnectionDescriptor());
	}

	/**
	 * Synchronized so that concurrent configure calls unpack only once. The archive is unpacked
	 * again if the folder was removed. The folder is registered for deleteOnExit before its files,
	 * and those deletions run in reverse order, so the files go before the folder.
	 */
	private synchronized Path unpack() throws IOException {
		if (unpacked == null || !Files.isDirectory(unpacked)) {
			Path dir = Files.createTempDirectory("wallet");
			dir.toFile().deleteOnExit();
			for (Map.Entry<String, byte[]> f : files.entrySet()) {
				Path file = dir.resolve(f.getKey());
				file.toFile().deleteOnExit();
				Files.write(file, f.getValue());
			}
			unpacked = dir;
		}
		return unpacked;
	}
}
