package oracle.dbtools.core.connections.storage;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;

import oracle.dbtools.core.collections.ConfigurationProperties;
import oracle.dbtools.core.connections.ConnectionIdentifiers;
import oracle.dbtools.core.connections.api.Connections;
import oracle.security.pki.OracleWallet;

public final class ConnectionDefinition implements PropertyNames {

	 public static final String CONNECTION_PROPERTIES="connection.properties";
	
	/** Files that may be part of connection */
	public static final String WALLET_FILE = "cwallet.sso";
    public static final String CREDENTIALS_FILE = "credentials.sso";
    public static final String TNSNAMES_FILE = "tnsnames.ora";
    public static final String SQLNET_FILE = "sqlnet.ora";
    public static final String EWALLET_P12_FILE = "ewallet.p12";
    public static final String EWALLET_PEM_FILE = "ewallet.pem";
	
    public static class Builder {
		private final ConfigurationProperties.Builder dbtools = ConfigurationProperties.builder();
		private final ConfigurationProperties.Builder ojdbc = ConfigurationProperties.builder();
		private Wallet wallet;
		private final Connections.Identifier identifier;
		
		/** Directory representing this connection */
		private Path connectionDirectory;
		
		/** Flag whether connection has certificate wallet */
		private boolean hasCertWallet;
		
		/** Optional tnsnames.ora file */
		private Path tnsnamesFile;
		
		/** Optional sqlnet.ora file */
		private Path sqlnetFile;
		
		/** Optional ewallet.p12 file */
		private Path ewalletP12File;
		
		/** Optional ewallet.pem file */
		private Path ewalletPemFile;
		
		/** Optional connection.properties file */
		private Path connectionPropertiesFile;
		
		/**
		 * The identifier comes from the directory's final path element, so a root path with no
		 * file name cannot be used here.
		 */
		private Builder(final Path dir) {
			super();
			this.connectionDirectory = dir;
			this.identifier = ConnectionIdentifiers.createIdentifier(this.connectionDirectory.getFileName().toString());
		}
		
		/**
		 * Leaves connectionDirectory null; getConnectionDirectory documents null as meaning not
		 * loaded from a directory.
		 */
		private Builder(final Connections.Identifier identifier) {
			super();
			this.identifier = identifier;
		}
		
		public Builder dbtoolsProperties(final ConfigurationProperties props) {
			this.dbtools.putAll(props);
			return this;
		}
		
		public Builder dbtoolsProperty(final String key, final String value) {
			this.dbtools.put(key, value);
			return this;
		}
		
		public Builder ojdbcProperties(final ConfigurationProperties props) {
			this.ojdbc.putAll(props);
			return this;
		}
		
		public Builder ojdbcProperty(final String key, final String value) {
			this.ojdbc.put(key, value);
			return this;
		}
		
		public Builder wallet(final Path wallet) throws IOException {
			this.wallet = Wallet.createWallet(wallet);
			return this;
		}
		
		public Builder wallet(final OracleWallet wallet) throws IOException {
			this.wallet = Wallet.createWallet(wallet);
			return this;
		}
		
		public Builder wallet(final Wallet wallet) {
			this.wallet = wallet;
			return this;
		}
		
		public Builder hasCertWallet(final boolean hasCertWallet) {
			this.hasCertWallet = hasCertWallet;
			return this;
		}
		
		public Builder tnsnamesFile(final Path file) {
			this.tnsnamesFile = file;
			return this;
		}
		
		public Builder sqlnetFile(final Path file) {
			this.sqlnetFile = file;
			return this;
		}
		
		public Builder ewalletP12File(final Path file) {
			this.ewalletP12File = file;
			return this;
		}
		
		public Builder ewalletPemFile(final Path file) {
			this.ewalletPemFile = file;
			return this;
		}
		
		public Builder connectionPropertiesFile(final Path file) {
			this.connectionPropertiesFile = file;
			return this;
		}
		
		public ConnectionDefinition build() { 
			return new ConnectionDefinition(this);
		}
	}
	
	public static Builder builder(final Connections.Identifier identifier) {
		return new Builder(identifier);
	}
	
	/**
	 * Builds a definition from a connection directory, whose final path element becomes the
	 * identifier; every file is optional apart from a non-empty dbtools.properties.
	 */
	public static ConnectionDefinition createConnectionDefinition(final Path connectionDirectory) {
		ConnectionDefinition definition = null;
		final String identifierString = connectionDirectory.getFileName().toString();
		
		final Path dbTools = connectionDirectory.resolve("dbtools.properties");
		final ConfigurationProperties dbToolsProps =ConnectionStorage.loadProperties(dbTools);
			// A directory whose dbtools.properties is missing or empty yields null rather than a
			// definition, so callers must handle a null return.
			if(!dbToolsProps.isEmpty()) {
			   Builder builder = new Builder(connectionDirectory)
				.dbtoolsProperties(ConnectionStorage.loadProperties(dbTools));
			
			/* defaults to connection.properties if 'ojdbc.properties' is not found */
           Path connectionProperties = connectionDirectory.resolve("ojdbc.properties");
           // ojdbc.properties wins over connection.properties; the chosen path is also recorded as
           // connectionPropertiesFile below, so the same file can be read as ojdbc properties and
           // later copied under the name connection.properties.
           if(!Files.isRegularFile(connectionProperties)) {
        	   connectionProperties = connectionDirectory.resolve(CONNECTION_PROPERTIES);
           }
				
			builder = builder.ojdbcProperties(ConnectionStorage.loadProperties(connectionProperties));
			
			// credentials.sso takes precedence over cwallet.sso as the wallet source; cwallet.sso
			// is only loaded when no credentials.sso exists, but its presence still sets
			// hasCertWallet either way.
			final Path credentials = connectionDirectory.resolve(CREDENTIALS_FILE);
			final Path certs = connectionDirectory.resolve(WALLET_FILE);
			Path walletFile = null;
			if (Files.isRegularFile(credentials)) {
				walletFile = credentials;
			}
			if (Files.isRegularFile(certs)) {
				builder.hasCertWallet(true);
				if (walletFile == null) {
					walletFile = certs;
				}
			}
			if (walletFile != null) {
				try {
					builder = builder.wallet(walletFile);
				} catch (IOException e) {
					ConnectionStorage.LOGGER.log(Level.SEVERE, e.getLocalizedMessage(), e);
				}
			}
			
			// Check for optional files
			final Path tnsnames = connectionDirectory.resolve(TNSNAMES_FILE);
			if (tnsnames != null && Files.isRegularFile(tnsnames)) {
				builder = builder.tnsnamesFile(tnsnames);
			}
			
			final Path sqlnet = connectionDirectory.resolve(SQLNET_FILE);
			if (sqlnet != null && Files.isRegularFile(sqlnet)) {
				builder = builder.sqlnetFile(sqlnet);
			}
			
			final Path ewalletP12 = connectionDirectory.resolve(EWALLET_P12_FILE);
			if (ewalletP12 != null && Files.isRegularFile(ewalletP12)) {
				builder = builder.ewalletP12File(ewalletP12);
			}
			
			final Path ewalletPem = connectionDirectory.resolve(EWALLET_PEM_FILE);
			if (ewalletPem != null && Files.isRegularFile(ewalletPem)) {
				builder = builder.ewalletPemFile(ewalletPem);
			}
			
			if (connectionProperties != null && Files.isRegularFile(connectionProperties)) {
				builder = builder.connectionPropertiesFile(connectionProperties);
			}
			
			definition = builder.build();
 		 }

		return definition;
	}
	
	private final Connections.Identifier identifier;
	private final Path connectionDirectory;
	private final ConfigurationProperties dbtoolsProperties;
	private final ConfigurationProperties ojdbcProperties;
	private final Wallet wallet;
	private final boolean hasCertWallet;
	
	/** Optional connection files */
	private final Path tnsnamesFile;
	private final Path sqlnetFile;
	private final Path ewalletP12File;
	private final Path ewalletPemFile;
	private final Path connectionPropertiesFile;
	
	private ConnectionDefinition(final Builder builder) {
		super();
		this.identifier = builder.identifier;
		this.connectionDirectory = builder.connectionDirectory;
		this.dbtoolsProperties = builder.dbtools.build();
		this.ojdbcProperties = builder.ojdbc.build();
		this.hasCertWallet = builder.hasCertWallet;
		final Wallet defWallet = builder.wallet;
		// The wallet is never null after construction, so write and getWallet need no null check.
		this.wallet = (defWallet != null) ? defWallet : Wallet.createEmptyWallet();
		
		// Initialize optional files
		this.tnsnamesFile = builder.tnsnamesFile;
		this.sqlnetFile = builder.sqlnetFile;
		this.ewalletP12File = builder.ewalletP12File;
		this.ewalletPemFile = builder.ewalletPemFile;
		this.connectionPropertiesFile = builder.connectionPropertiesFile;
	}
	
	/**
	 * @return the identifier
	 */
	public Connections.Identifier getIdentifier() {
		return this.identifier;
	}

	/**
	 * Returns the configuration properties for dbtools.
	 * 
	 * @see PropertyNames
	 * 
	 * @return the properties
	 */
	public ConfigurationProperties getDbtoolsProperties() {
		return this.dbtoolsProperties;
	}

	/**
	 * Returns the ojdbc properties.  
	 * 
	 * @see PropertyNames
	 * 
	 * @return the properties
	 */
	public ConfigurationProperties getOjdbcProperties() {
		return this.ojdbcProperties;
	}
	
	/**
	 * @return the wallet
	 */
	public Wallet getWallet() {
		return this.wallet;
	}
	
	/**
	 * Returns the source connection directory for this definition, if applicable
	 * @return the source connection directory or null if not loaded from a connection directory
	 */
	public Path getConnectionDirectory() {
		return connectionDirectory;
	}
	
	/**
	 * Returns whether this connection has certificate wallet (cwallet.sso)
	 * @return true if certificate wallet is present
	 */
	public boolean hasCertificateWallet() {
		return hasCertWallet;
	}
	
	/**
	 * Returns the tnsnames.ora file path if present
	 * @return the tnsnames.ora file path or null if not present
	 */
	public Path getTnsnamesFile() {
		return tnsnamesFile;
	}
	
	/**
	 * Returns the sqlnet.ora file path if present
	 * @return the sqlnet.ora file path or null if not present
	 */
	public Path getSqlnetFile() {
		return sqlnetFile;
	}
	
	/**
	 * Returns the ewallet.p12 file path if present
	 * @return the ewallet.p12 file path or null if not present
	 */
	public Path getEwalletP12File() {
		return ewalletP12File;
	}
	
	/**
	 * Returns the ewallet.pem file path if present
	 * @return the ewallet.pem file path or null if not present
	 */
	public Path getEwalletPemFile() {
		return ewalletPemFile;
	}
	
	/**
	 * Returns the connection.properties file path if present
	 * @return the connection.properties file path or null if not present
	 */
	public Path getConnectionPropertiesFile() {
		return connectionPropertiesFile;
	}
	
	/**
	 * Returns all optional files as a map of filename to Path
	 * @return unmodifiable map containing the optional files
	 */
	public Map<String, Path> getAllOptionalFiles() {
		// Only files that were found are included, keyed by their fixed file names; the connection
		// properties entry is keyed as connection.properties even when it was loaded from
		// ojdbc.properties.
		Map<String, Path> files = new HashMap<>();
		if (tnsnamesFile != null) files.put(TNSNAMES_FILE, tnsnamesFile);
		if (sqlnetFile != null) files.put(SQLNET_FILE, sqlnetFile);
		if (ewalletP12File != null) files.put(EWALLET_P12_FILE, ewalletP12File);
		if (ewalletPemFile != null) files.put(EWALLET_PEM_FILE, ewalletPemFile);
		if (connectionPropertiesFile != null) files.put(CONNECTION_PROPERTIES, connectionPropertiesFile);
		return Collections.unmodifiableMap(files);
	}
	
	/**
	 * Falls back to "UNKNOWN" when no type property is set.
	 */
	public String getConnectionType(){
		String type = null;
		if(this.dbtoolsProperties!=null){
			type = this.dbtoolsProperties.getProperty("type");
		}
		return type!=null ? type : "UNKNOWN";
	}
	
	public String getConnectionName(){
		String name = null;
		if(this.dbtoolsProperties!=null){
			name = this.dbtoolsProperties.getProperty("name");
		}
		// Falls back to the identifier's string form when no name property is set.
		return name!=null ? name : this.identifier.toString();
	}
	
	/**
	 * Write order is ojdbc.properties, dbtools.properties, credentials.sso, cwallet.sso, then the
	 * optional files; a StoreException stops the sequence part way through.
	 */
	void write(final ConnectionStorage store) throws StoreException {
			if(!this.ojdbcProperties.isEmpty()) {
				store.storeObject(this.identifier, "ojdbc.properties", this.ojdbcProperties, ConnectionDefinition::outputProperties);
			}
			if(!this.dbtoolsProperties.isEmpty()) {
				store.storeObject(this.identifier, "dbtools.properties", this.dbtoolsProperties, ConnectionDefinition::outputProperties);
			}
			
			// credentials.sso is written unconditionally, even when the wallet is empty, unlike
			// the two properties files, which are skipped when empty.
			store.storeObject(this.identifier, CREDENTIALS_FILE, this.wallet, Wallet::writeWallet);
			
			// If connection has cert wallet and source directory is available, copy the cwallet.sso file
			if (hasCertWallet && connectionDirectory != null) {
				final Path cwalletSource = connectionDirectory.resolve(WALLET_FILE);
				if (Files.isRegularFile(cwalletSource)) {
					store.storeFile(this.identifier, WALLET_FILE, cwalletSource);
				}
			}
			
			// Write optional files if they exist
			writeOptionalFiles(store);
		
	}
	
	private void writeOptionalFiles(final ConnectionStorage store) throws StoreException {
		// Write each optional file if it exists
		writeOptionalFile(store, tnsnamesFile, TNSNAMES_FILE);
		writeOptionalFile(store, sqlnetFile, SQLNET_FILE);
		writeOptionalFile(store, ewalletP12File, EWALLET_P12_FILE);
		writeOptionalFile(store, ewalletPemFile, EWALLET_PEM_FILE);
		writeOptionalFile(store, connectionPropertiesFile, CONNECTION_PROPERTIES);
	}
	
	/**
	 * Helper method to write optional files if they exist
	 */
	private void writeOptionalFile(final ConnectionStorage store, final Path sourceFile, final String filename) throws StoreException {
		// The file is checked again at write time, so a source file deleted after loading is
		// skipped silently instead of failing the store.
		if (sourceFile != null && Files.isRegularFile(sourceFile)) {
			store.storeFile(this.identifier, filename, sourceFile);
		}
	}

	/**
	 * Empty properties produce no bytes, leaving the output stream untouched.
	 */
	public static void outputProperties(final ConfigurationProperties props, final OutputStream out) throws IOException {
		if(!props.isEmpty()) {
			props.write(out);
		}
	}
	
	/**
	 * Creates a copy of this ConnectionDefinition with a new identifier and updated display name.
	 * 
	 * @param newId the new identifier
	 * @param newDisplayName the new display name (updates the name property)
	 * @return a new ConnectionDefinition with the specified changes
	 */
	public ConnectionDefinition withNewIdentifier(final Connections.Identifier newId, final String newDisplayName) {
		// Only the name property changes; all other dbtools and ojdbc properties are carried over
		// unchanged.
		ConfigurationProperties updatedDbtools = this.dbtoolsProperties.withProperty("name", newDisplayName);
		
		Builder builder = ConnectionDefinition.builder(newId)
			.dbtoolsProperties(updatedDbtools)
			.ojdbcProperties(this.ojdbcProperties)
			.hasCertWallet(this.hasCertWallet);
		
		// Copy wallet using setter
		builder.wallet(this.wallet);
		builder.connectionDirectory = this.connectionDirectory;
		
		// Copy remaining optional files using setters
		if (this.tnsnamesFile != null) builder.tnsnamesFile(this.tnsnamesFile);
		if (this.sqlnetFile != null) builder.sqlnetFile(this.sqlnetFile);
		if (this.ewalletP12File != null) builder.ewalletP12File(this.ewalletP12File);
		if (this.ewalletPemFile != null) builder.ewalletPemFile(this.ewalletPemFile);
		if (this.connectionPropertiesFile != null) builder.connectionPropertiesFile(this.connectionPropertiesFile);
		
		return builder.build();
	}
	
	/**
	 * Clone with a new identifier; not implemented yet.
	 * 
	 * @param newIdentifier the identifier for the cloned connection
	 * @return always null
	 */
	public ConnectionDefinition clone(String newIdentifier) {
		this.copyDefinition(newIdentifier);
		return null;
	}
	
	/**
	 * Clone with a new identifier and credentials; not implemented yet.
	 * 
	 * @param newIdentifier the identifier for the cloned connection
	 * @return always null
	 */
	public ConnectionDefinition clone(String newIdentifier, String username, char[] pwd) {
		this.copyDefinition(newIdentifier);
		return null;
	}

	private void copyDefinition(String newIdentifier) {
	}
	
}
