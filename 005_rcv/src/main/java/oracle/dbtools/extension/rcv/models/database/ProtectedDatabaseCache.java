package oracle.dbtools.extension.rcv.models.database;

import com.oracle.bmc.recovery.model.ProtectedDatabase;

import jakarta.json.Json;
import jakarta.json.JsonObject;
import jakarta.json.JsonObjectBuilder;
import jakarta.json.JsonReader;
import jakarta.json.JsonWriter;
import jakarta.json.JsonWriterFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import oracle.dbtools.extension.rcv.commands.RCVCommandBase;
import oracle.dbtools.extension.rcv.oci.RecoveryClientManager;
import oracle.dbtools.extension.rcv.utils.ConfigurationManager;
import oracle.dbtools.extension.rcv.utils.Utils;
import oracle.dbtools.extension.rcv.workflows.Result;

/**
 * Local cache for cloud metadata.  This file contains metadata about a protected database.  Avoid
 * calling the oci apis repeatedly by caching the metadata locally.
 */
public class ProtectedDatabaseCache {
    /**
     * Schema version written into new metadata files; a loaded file keeps whatever version it
     * recorded, and save() writes that value back unchanged.
     */
    private static final int VERSION = 1;

    /**
     * One lock guards every mutable field. Lazy getters take the write lock to fill a field,
     * release it, then take the read lock to return it, so another thread may change the value in
     * between.
     */
    private final ReadWriteLock rwLock = new ReentrantReadWriteLock();
    private final Lock readLock = rwLock.readLock();
    private final Lock writeLock = rwLock.writeLock();

    private String dbUniqueName;
    private String ocid;
    private String vpcUserName;
    private String metadataFile;
    private String libraLocation;
    private String walletLocation;
    private String compartmentId;
    private String endpoint;
    private int version;
    private long lastModified;

    private ProtectedDatabaseCache() {}

    /**
     * Get the database unique name associated with this ProtectedDatabaseCache object
     * @return The database unique name
     */
    public String getDbUniqueName() { return dbUniqueName; }

    /**
     * Get the OCID from local file.
     * @return OCID
     */
    public String getOcid() {
        readLock.lock();

        try {
            return ocid;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Get the compartment ID from local file.
     * @return compartment ID
     */
    public String getCompartmentId() {
        readLock.lock();

        try {
            return compartmentId;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Get the location of libra.so associated with this database.  If the location is not set, libra.so
     * from the default Oracle Home is returned (if it exists) and null otherwise.
     * @return Libra.so location
     */
    public String getLibraLocation() {
        // The write lock is needed even on a read path, because a missing location is resolved and
        // stored here. When there is no Oracle Home, or no libra.so under it, the field stays null
        // and each call probes the file system again.
        writeLock.lock();

        try {
            if (libraLocation == null) {
                String oracleHome = RCVCommandBase.getOracleHome();
                if (oracleHome != null) {
                    // Derive the location of default libra.so
                    String defaultLocation = RCVCommandBase.getOracleHome() + File.separatorChar + "lib" +
                            File.separatorChar + "libra.so";
                    if (Files.exists(Paths.get(defaultLocation))) {
                        libraLocation = defaultLocation;
                    }
                }
            }
        } finally {
            writeLock.unlock();
        }

        readLock.lock();
        try {
            return libraLocation;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Get vpcUserName from local file.  If vpcUserName is not cached, attempt to get it from rcv.conf.  If that fails,
     * call OCI and cache it.
     * @return vpcUserName
     */
    public String getVpcUserName() {
        // Lookup order is the cached value, then rcv.conf, then the recovery service. The service
        // call runs while the write lock is held, so every other reader and writer waits for it.
        // It needs a non-null ocid, and the result is cached in memory only, until save() is
        // called.
        writeLock.lock();

        try {
            if (vpcUserName == null) {
                Optional<String> vpcUserNameOptional = ConfigurationManager.getVpcUserNameFromRcvConf(dbUniqueName);
                if (vpcUserNameOptional.isEmpty()) {
                    // getEndpoint() is called while this thread already holds the write lock. That
                    // works only because ReentrantReadWriteLock lets the writing thread take the
                    // write lock and then the read lock again.
                    RecoveryClientManager recoveryClientManager = new RecoveryClientManager(getEndpoint(), null);
                    ProtectedDatabase protectedDatabase = recoveryClientManager.getProtectedDatabase(this.ocid);
                    this.vpcUserName = protectedDatabase.getVpcUserName();
                } else {
                    this.vpcUserName = vpcUserNameOptional.get();
                }
            }
        } finally {
            writeLock.unlock();
        }

        readLock.lock();
        try {
            return this.vpcUserName;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Get metadata file name
     */
    public String getMetadataFile() {
        readLock.lock();

        try {
            return metadataFile;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Get wallet location from local file
     */
    public String getWalletLocation() {
        writeLock.lock();

        try {
            if (walletLocation == null) {
                walletLocation = RCVCommandBase.getWalletDirectory(this.dbUniqueName);
            }
        } finally {
            writeLock.unlock();
        }

        readLock.lock();
        try {
            return walletLocation;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Get credential alias from rcv.conf
     */
    public String getCredentialAlias() {
        // This is read from rcv.conf on every call and never cached, so it is not written by
        // save() and not reset by clearCache().
        return ConfigurationManager.getCatalogAlias(dbUniqueName);
    }

    /**
     * Get endpoint for recovery service.  If endpoint is not cached, use the default endpoint.
     * @return recovery service endpoint
     */
    public String getEndpoint() {
        writeLock.lock();

        try {
            if (endpoint == null) {
                endpoint = RecoveryClientManager.getDefaultEndpoint();
            }
        } finally {
            writeLock.unlock();
        }

        readLock.lock();
        try {
            return endpoint;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Get recovery appliance aliases from rcv.conf
     */
    public List<String> getRecoveryApplianceAliases() {
        // This is also read from rcv.conf on every call and is not part of the cached state.
        return ConfigurationManager.getWalletEntriesFromRcvConf(dbUniqueName);
    }

    /**
     * Get the last modified time of the metadatafile
     */
    public long getLastModified() {
        readLock.lock();

        try {
            return this.lastModified;
        } finally {
            readLock.unlock();
        }
    }

    /**
     * Get version of the metadata
     */
    public int getVersion() {
        // Unlike the other getters, this one reads without the lock. It is set only in load(), so
        // it cannot change after construction.
        return version;
    }

    /**
     * Set OCID to be saved in local file.  Following a set operation, this method save() is to be called to persist
     * changes to disk.
     * @param ocid
     */
    public void setOcid(String ocid) {
        writeLock.lock();

        try {
            this.ocid = ocid;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Set compartment id to be saved in local file.  Following a set operation, this method save() is to be called to
     * persist changes to disk.
     * @param compartmentId
     */
    public void setCompartmentId(String compartmentId) {
        writeLock.lock();

        try {
            this.compartmentId = compartmentId;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Set location of libra.so to be saved in local file.  Following a set operation, this method save() is to be
     * called to persist changes to disk.
     * @param libraLocation
     */
    public void setLibraLocation(String libraLocation) {
        writeLock.lock();

        try {
            this.libraLocation = libraLocation;
        } finally {
            writeLock.unlock();
        }
    }

    /***
     * Set vpcUserName to be saved in local file.  Following a set operation, this method save() is to be called to
     * persist changes to disk.
     * @param vpcUserName
     */
    public void setVpcUserName(String vpcUserName) {
        writeLock.lock();

        try {
            this.vpcUserName = vpcUserName;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Set endpoint for connecting to recovery service.
     * @param endpoint
     */
    public void setEndpoint(String endpoint) {
        writeLock.lock();

        try {
            this.endpoint = endpoint;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Set wallet location to be saved in local file.  Following a set operation, this method save() is to be called to
     * persist changes to disk.
     * @param location
     */
    public void setWalletLocation(String location) {
        writeLock.lock();

        try {
            this.walletLocation = location;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Clear the cache.
     */
    public void clearCache() {
        writeLock.lock();

        try {
            // libraLocation is not cleared here, so a location that was resolved or set survives
            // clearCache(). The next lazy getter call repopulates the cleared fields. Nothing
            // reaches disk until save() is called.
            this.ocid = null;
            this.compartmentId = null;
            this.vpcUserName = null;
            this.walletLocation = null;
            this.endpoint = null;
        } finally {
            writeLock.unlock();
        }
    }

    /**
     * Load the metadata from the default metadata file for the specified database and return a ProtectedDatabaseCache object.
     * If the file doesn't exist, ProtectedDatabaseCache object with defaults is returned.
     * @param dbUniqueName
     * @return ProtectedDatabaseCache object
     */
    public static ProtectedDatabaseCache load(String dbUniqueName) {
        return load(dbUniqueName, RCVCommandBase.getMetadataPath(dbUniqueName));
    }

    /**
     * Load the metadata from the specified file and return a ProtectedDatabaseCache object.
     * If the file doesn't exist, ProtectedDatabaseCache object with defaults is returned.
     * @param location
     * @return ProtectedDatabaseCache object
     */
    public static ProtectedDatabaseCache load(String dbUniqueName, String location) {
        // Always returns a new instance and never a shared one, so two load() calls give
        // independent caches, and each one's save() overwrites the other's writes. A file that
        // exists but holds invalid JSON, or is not an object, raises the load exception rather
        // than falling back to defaults.
        File f = new File(location);

        ProtectedDatabaseCache cache = new ProtectedDatabaseCache();
        cache.dbUniqueName = dbUniqueName;
        cache.metadataFile = location;

        // Keys missing from the file leave the field null, so the lazy getters fill it later.
        // getString throws if a key is present but holds a non-string value, for example "ocid":
        // null.
        if (Files.exists(Paths.get(location))) {
            JsonObject jsonObject;

            try (InputStream fileStream = new FileInputStream(f);
                 JsonReader jsonReader = Json.createReader(fileStream)) {
                jsonObject = jsonReader.readObject();
            } catch (Exception e) {
                throw Result.pdbMetadataLoadException(location, e);
            }

            cache.lastModified = f.lastModified();

            if (jsonObject.containsKey("ocid")) {
                cache.ocid = jsonObject.getString("ocid");
            }

            if (jsonObject.containsKey("compartmentId")) {
                cache.compartmentId = jsonObject.getString("compartmentId");
            }

            if (jsonObject.containsKey("vpcUserName")) {
                cache.vpcUserName = jsonObject.getString("vpcUserName");
            }

            if (jsonObject.containsKey("libraLocation")) {
                cache.libraLocation = jsonObject.getString("libraLocation");
            }

            if (jsonObject.containsKey("walletLocation")) {
                cache.walletLocation = jsonObject.getString("walletLocation");
            }

            if (jsonObject.containsKey("version")) {
                // If the key holds a non-number, the default VERSION is used instead of failing. A
                // file with no version key leaves version at 0.
                cache.version = jsonObject.getInt("version", VERSION);
            }

            if (jsonObject.containsKey("recoveryServiceEndpoint")) {
                cache.endpoint = jsonObject.getString("recoveryServiceEndpoint");
            }
        } else {
            // File doesn't exist.  Initialize to defaults - null for all values that will be fetched as needed.
            cache.lastModified = System.currentTimeMillis();
            cache.version = VERSION;
        }

        return cache;
    }

    /**
     * Refresh cache from metadata file.
     */
    public void refresh() {
        writeLock.lock();

        try {
            // If the file has been deleted, refresh() does nothing, and the in-memory values,
            // including unsaved setter changes, are kept.
            if (Files.exists(Paths.get(metadataFile))) {
                File f = new File(metadataFile);

                JsonObject jsonObject;

                try (InputStream fileStream = new FileInputStream(f);
                     JsonReader jsonReader = Json.createReader(fileStream)) {
                    jsonObject = jsonReader.readObject();
                } catch (Exception e) {
                    throw Result.pdbMetadataLoadException(metadataFile, e);
                }

                lastModified = f.lastModified();

                if (jsonObject.containsKey("ocid")) {
                    ocid = jsonObject.getString("ocid");
                } else {
                    ocid = null;
                }

                if (jsonObject.containsKey("compartmentId")) {
                    compartmentId = jsonObject.getString("compartmentId");
                } else {
                    compartmentId = null;
                }

                if (jsonObject.containsKey("vpcUserName")) {
                    vpcUserName = jsonObject.getString("vpcUserName");
                } else {
                    vpcUserName = null;
                }

                if (jsonObject.containsKey("libraLocation")) {
                    libraLocation = jsonObject.getString("libraLocation");
                } else {
                    libraLocation = null;
                }

                if (jsonObject.containsKey("walletLocation")) {
                    walletLocation = jsonObject.getString("walletLocation");
                } else {
                    walletLocation = null;
                }

                // Unlike the other keys, a missing endpoint does not clear the field. An endpoint
                // set in memory survives a refresh from a file that lacks it. version is never
                // re-read here.
                if (jsonObject.containsKey("recoveryServiceEndpoint")) {
                    endpoint = jsonObject.getString("recoveryServiceEndpoint");
                }
            }
        } finally {
            writeLock.unlock();
        }
    }

    /***
     * Create a JsonObjectBuilder reflecting the current state of the object
     */
    private JsonObjectBuilder toJsonObjectBuilder() {
        // Null fields are omitted rather than written as JSON null, because load() and refresh()
        // would fail reading a null value with getString. dbUniqueName is written but never read
        // back; the caller's argument is used instead. Json add() throws if dbUniqueName is null.
        JsonObjectBuilder builder = Json.createObjectBuilder()
                .add("dbUniqueName", dbUniqueName);

        // Save version
        builder.add("version", version);

        if (ocid != null) {
            builder.add("ocid", ocid);
        }

        if (compartmentId != null) {
            builder.add("compartmentId", compartmentId);
        }

        if (vpcUserName != null) {
            builder.add("vpcUserName", vpcUserName);
        }

        if (libraLocation != null) {
            builder.add("libraLocation", libraLocation);
        }

        if (walletLocation != null) {
            builder.add("walletLocation", walletLocation);
        }

        if (endpoint != null) {
            builder.add("recoveryServiceEndpoint", endpoint);
        }

        return builder;
    }

    /**
     * Save metadata back to file
     */
    public void save() {
        // The write lock keeps setters from changing fields while they are being serialized.
        // getMetadataFile() takes the read lock inside the write lock, which is allowed for the
        // same thread.
        writeLock.lock();

        try {
            JsonObjectBuilder builder = toJsonObjectBuilder();

            String metadataFile = getMetadataFile();

            Utils.createParentDirectoryForFile(metadataFile);

            File f = new File(getMetadataFile());

            Map<String,Object> jsonWriterConfig = Collections.singletonMap("jakarta.json.stream.JsonGenerator.prettyPrinting", true);
            JsonWriterFactory writerFactory = Json.createWriterFactory(jsonWriterConfig);

            // FileOutputStream truncates the existing file before writing. If writing fails
            // partway, the file on disk may be left empty or incomplete, and lastModified is not
            // updated.
            try (JsonWriter jsonWriter = writerFactory.createWriter(new FileOutputStream(f))) {
                jsonWriter.writeObject(builder.build());
            } catch (Exception e) {
                throw Result.pdbMetadataSaveException(metadataFile, e);
            }

            // The modification time is recorded after the write so it matches the file just
            // written.
            lastModified = f.lastModified();
        } finally {
            writeLock.unlock();
        }
    }
}
