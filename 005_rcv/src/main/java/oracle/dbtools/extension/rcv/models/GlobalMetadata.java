/*
 * Keeps one process-wide set of global settings (database system OCID, system type and OCI
 * authentication) and stores it as a JSON object in a file under the global metadata directory.
 * load() builds the single instance on its first call by reading that file if it exists. Setters
 * change only the in-memory copy until save() rewrites the whole file. getSystemType() detects the
 * type through OCIUtils when the file gave none or an unknown one.
 */
package oracle.dbtools.extension.rcv.models;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.oci.OCIUtils;
import oracle.dbtools.extension.rcv.workflows.Result;

/**
 * Represents all global metadata pertaining to the commands run.
 *
 */
public class GlobalMetadata {

	private static final String METADATA_FILE_NAME = "global_metadata.json";

	private static final String DB_SYSTEM_OCID = "dbSystemOcid";
	private static final String SYSTEM_TYPE = "systemType";
	private static final String AUTHENTICATION_TYPE = "authType";
	private static final String PROFILE_NAME = "profileName";
	private static final String OCI_CONFIG = "ociConfig";
	
	private static GlobalMetadata metadataInstance;

	/**
	 * The directory and file path are resolved once, when the class is initialised, and are not
	 * looked up again afterwards.
	 */
	private static String metadataDirectory = RCVCommandBase.getGlobalMetadataDirectory();

	private static String metadataFile = String.join(File.separator, metadataDirectory, METADATA_FILE_NAME);

	private SystemType systemType; 

	private String dbSystemOcid;

	private OCIAuthentication authentication;

	private GlobalMetadata() {
		if (Files.exists(Paths.get(metadataFile))) {
			File f = new File(metadataFile);
			InputStream fileStream;
			try {
				fileStream = new FileInputStream(f);
			} catch (FileNotFoundException e) {
				// Returning here skips the default assignment below, so authentication stays null
				// when the file exists but cannot be opened.
				return;
			}
			try (JsonReader jsonReader = Json.createReader(fileStream)) {
				JsonObject jsonObject = jsonReader.readObject();
				
				if (jsonObject.containsKey(DB_SYSTEM_OCID)) {
					this.dbSystemOcid = jsonObject.getString(DB_SYSTEM_OCID);
				}
				
				if (jsonObject.containsKey(SYSTEM_TYPE)) {
					try {
						// Stored names are upper-cased before lookup; an unrecognised value leaves
						// the type null so getSystemType() detects it later.
						this.systemType = SystemType.valueOf(jsonObject.getString(SYSTEM_TYPE).toUpperCase());
					} catch (IllegalArgumentException e) {
						this.systemType = null;
					}
				}
				
				if(jsonObject.containsKey(AUTHENTICATION_TYPE)) {
					String authType = jsonObject.getString(AUTHENTICATION_TYPE);
					String ociConfig = jsonObject.containsKey(OCI_CONFIG) ? jsonObject.getString(OCI_CONFIG) : null;
					String profileName = jsonObject.containsKey(PROFILE_NAME) ? jsonObject.getString(PROFILE_NAME) : null;
					// Unlike the system type, an unknown auth method name is not caught here, and
					// the IllegalArgumentException from valueOf leaves the constructor.
					this.authentication = new OCIAuthentication(OCIAuthentication.Method.valueOf(authType.toUpperCase()), ociConfig, profileName);
				}
				
			}
		}
		// Reached when the file is absent or has no authType key, giving a default
		// OCIAuthentication.
		if (authentication == null) {
			authentication = new OCIAuthentication();
		}
	}

	/**
	 * Returns the singleton metadata of all global metadata.
	 *
	 * @return global metadata singleton
	 */
	public static synchronized GlobalMetadata load() {
		// The method is synchronized, so threads calling it at the same time still share one
		// instance.
		if (metadataInstance == null) {
			metadataInstance = new GlobalMetadata();
		}
		return metadataInstance;
	}
	
	public void save() {
		if (!Files.exists(Paths.get(metadataDirectory))) {
			createMetadataDirectory();
		}

		// Only non-null fields become keys, so a later load leaves the missing ones unset.
		JsonObjectBuilder builder = Json.createObjectBuilder();
		if (dbSystemOcid != null) {
			builder.add(DB_SYSTEM_OCID, dbSystemOcid);
		}
		
		if (systemType != null) {
			builder.add(SYSTEM_TYPE, systemType.name());
		}
		
		if(authentication != null) {
			OCIAuthentication.Method method = authentication.getMethod();
			String ociConfig = authentication.getConfigFile();
			String profileName = authentication.getProfileName();
			builder.add(AUTHENTICATION_TYPE, method.toString());
			// Only API_KEY stores a config path and profile, filling null values with
			// "~/.oci/config" and "DEFAULT"; after a reload these come back as explicit values.
			if (method.equals(OCIAuthentication.Method.API_KEY)) {
				if (ociConfig != null) {
					builder.add(OCI_CONFIG, ociConfig);
				} else {
					builder.add(OCI_CONFIG, "~/.oci/config");  // default 
				}
				if (profileName != null) {
					builder.add(PROFILE_NAME, profileName);
				} else {
					builder.add(PROFILE_NAME, "DEFAULT"); // default
				}
			}
		}

		File f = new File(metadataFile);
		// FileOutputStream truncates any existing file, and only FileNotFoundException is turned
		// into a Result exception.
		try (JsonWriter writer = Json.createWriter(new FileOutputStream(f))) {
			writer.writeObject(builder.build());
		}
		catch(FileNotFoundException e) {
			throw Result.metadataFileSaveException(metadataFile, e);
		}
	}
		
	public SystemType getSystemType() {
		if (this.systemType == null) {
			// A detected type is cached in memory and is written to the file only on a later
			// save().
			this.systemType = OCIUtils.getSystemType();
		}
		return this.systemType;
	}
	
	public boolean inOCI() {
		return getSystemType().isOCI();
	}

	public OCIAuthentication getAuthentication() {
		return this.authentication;
	}

	public static String getMetadataFile() {
		return metadataFile;
	}
	
	public void setDbSystemOcid(String ocid) {
	    this.dbSystemOcid = ocid;
	}

	public void setSystemType(SystemType systemType) {
	    this.systemType = systemType;
	}

	public void setAuthentication(OCIAuthentication auth) {
	    this.authentication = auth;
	}

	public static void createMetadataDirectory() {
		// Asks RCVCommandBase for the directory again instead of using the cached static field.
		String metadataDirectory = RCVCommandBase.getGlobalMetadataDirectory();
		if (!Files.exists(Paths.get(metadataDirectory))) {
			try {
				Files.createDirectories(Paths.get(metadataDirectory));
			} catch (IOException e) {
				throw Result.metadataGlobalDirectoryException(metadataDirectory, e);
			}
		}
	}

}
