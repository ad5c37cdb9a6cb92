package oracle.dbtools.extension.model.commands.ingest;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * Typed accessor for Ingest command message bundle.
 * Delegates to {@link MessagesBase} for bundle lookup.
 */
public class IngestMessages extends MessagesBase {
    // Message keys
    public static final String PROGRESS_PREFIX = "PROGRESS_PREFIX";
    /**
     * Each value equals its constant name, so the string literals used by IngestCommand and these
     * constants reach the same bundle entry.
     */
    public static final String FILE_COMMITTED = "FILE_COMMITTED";
    public static final String NOT_A_DIRECTORY = "NOT_A_DIRECTORY";
    public static final String FILE_INGEST_FAILED = "FILE_INGEST_FAILED";
    public static final String DUPLICATE_CONTENT = "DUPLICATE_CONTENT";
    public static final String CREATING_EMBEDDING_TABLE = "CREATING_EMBEDDING_TABLE";
    public static final String HASH_COMPUTE_FAILED = "HASH_COMPUTE_FAILED";
    public static final String TARGET_TABLE_EMBEDDING_MODEL_ERROR = "TARGET_TABLE_EMBEDDING_MODEL_ERROR";
    public static final String PROCESSED_FILE = "PROCESSED_FILE";
    public static final String UNKNOWN_ERROR = "UNKNOWN_ERROR";
    public static final String INITIALIZING_PROVIDER = "INITIALIZING_PROVIDER";
    public static final String PATH_DOES_NOT_EXIST = "PATH_DOES_NOT_EXIST";
    public static final String INGEST_SUMMARY = "INGEST_SUMMARY";
    public static final String START_DIRECTORY_SCAN = "START_DIRECTORY_SCAN";
    public static final String NO_SUPPORTED_FILES = "NO_SUPPORTED_FILES";
    public static final String PROGRESS_PREPARING = "PROGRESS_PREPARING";
    public static final String PROGRESS_STORING = "PROGRESS_STORING";
    public static final String FILE_PROGRESS = "FILE_PROGRESS";
    public static final String PATH_ALREADY_INGESTED = "PATH_ALREADY_INGESTED";
    public static final String UNSUPPORTED_EMBEDDING_MODEL_PROVIDER = "UNSUPPORTED_EMBEDDING_MODEL_PROVIDER";
    public static final String START_SINGLE_FILE = "START_SINGLE_FILE";
    public static final String EMBEDDING_DIMENSION = "EMBEDDING_DIMENSION";
    public static final String DUPLICATE_FILE_IN_BATCH = "DUPLICATE_FILE_IN_BATCH";
    public static final String FILE_SKIPPED = "FILE_SKIPPED";
    public static final String FILE_STORAGE_COMMITTED = "FILE_STORAGE_COMMITTED";
    public static final String HASH_EMPTY = "HASH_EMPTY";
    public static final String INITIALIZING_EMBEDDING_MODEL = "INITIALIZING_EMBEDDING_MODEL";
    public static final String ALREADY_INGESTED = "ALREADY_INGESTED";
    public static final String INGEST_START = "INGEST_START";
    public static final String PROGRESS_FILE_COUNT = "PROGRESS_FILE_COUNT";
    public static final String EMBEDDING_MODEL_CONFIG_MISSING = "EMBEDDING_MODEL_CONFIG_MISSING";
    public static final String FILE_FAILED = "FILE_FAILED";
    public static final String NO_NEW_DOCUMENTS_INGESTED = "NO_NEW_DOCUMENTS_INGESTED";
    public static final String PROGRESS_PARSING = "PROGRESS_PARSING";
    public static final String PROGRESS_EMBEDDING = "PROGRESS_EMBEDDING";
    public static final String EMBEDDINGS_GENERATED = "EMBEDDINGS_GENERATED";

    // Bundle name
    private static final String BUNDLE_NAME =
            "oracle.dbtools.extension.model.commands.ingest.IngestMessages";

    /**
     * Created once when the class is initialised; every static accessor delegates to this
     * instance.
     */
    private static final IngestMessages INSTANCE = new IngestMessages();

    private IngestMessages() {
        // The bundle is looked up through this class's own class loader, so the properties named
        // by BUNDLE_NAME must be visible to that loader.
        super(BUNDLE_NAME, IngestMessages.class.getClassLoader());
    }

    /**
     * Gets the resource bundle.
     * @return the resource bundle
     */
    public static ResourceBundle getBundle() {
        return INSTANCE.getResourceBundle();
    }

    /**
     * Gets a string from the message bundle.
     * @param key the message key
     * @return the message string
     */
    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    /**
     * Gets a string from the message bundle (alias for getString).
     * @param key the message key
     * @return the message string
     */
    public static String get(String key) {
        // This returns the same string as getString for every key.
        return getString(key);
    }

    /**
     * Gets a formatted message with arguments inserted.
     * @param key the message key
     * @param arguments the values to insert into the message
     * @return the formatted message
     */
    public static String format(String key, Object... arguments) {
        // The arguments fill the message's placeholders in order. For example, INGEST_START takes
        // a single file count.
        return INSTANCE.formatImpl(key, arguments);
    }

    /**
     * Gets an integer value from the message bundle.
     * @param key the message key
     * @return the integer value
     */
    public static Integer getInteger(String key) {
        // Reads a bundle entry as an Integer rather than as message text.
        return INSTANCE.getIntegerImpl(key);
    }
}
