package oracle.dbtools.extension.project.commands.deploy;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * Localized message catalog for {@code project deploy} and its artifact execution helpers.
 */
public class DeployMessages extends MessagesBase {

    /**
     * Keys into the deploy resource bundle; each constant's value matches its name.
     */
    public static final String NO_PROPER_ARTIFACT_PROVIDED = "NO_PROPER_ARTIFACT_PROVIDED";
    public static final String DB_CONN_EXCEPTION = "DB_CONN_EXCEPTION";
    public static final String DEFAULTS_FILE_IMPORT_SUCCESS = "DEFAULTS_FILE_IMPORT_SUCCESS";
    public static final String ARTIFACT_DECOMPRESSION = "ARTIFACT_DECOMPRESSION";
    public static final String CHECK_DB_CONN = "CHECK_DB_CONN";
    public static final String REMOVE_DECOMPRESSED_ARTIFACT = "REMOVE_DECOMPRESSED_ARTIFACT";
    public static final String INSTALL_DOESNT_EXIST = "INSTALL_DOESNT_EXIST";
    public static final String LOG_FILES_LOCATION = "LOG_FILES_LOCATION";
    public static final String STARTING_MIGRATION = "STARTING_MIGRATION";
    public static final String FILE_DOESNT_EXIST = "FILE_DOESNT_EXIST";
    public static final String EXTRACT_FILE_NAME = "EXTRACT_FILE_NAME";
    public static final String MIGRATION_COMPLETED = "MIGRATION_COMPLETED";
    public static final String MIGRATION_FAILED = "MIGRATION_FAILED";
    public static final String ARTIFACT_DECOMPRESSED = "ARTIFACT_DECOMPRESSED";
    private static final String BUNDLE_NAME =
            "oracle.dbtools.extension.project.commands.deploy.DeployMessages";

    /**
     * Singleton created when the class loads; all static methods delegate to it.
     */
    private static final DeployMessages INSTANCE;

    static {
        INSTANCE = new DeployMessages();
    }

    private DeployMessages() {
        // The bundle is loaded through this class's own loader so it is found where the class is
        // deployed.
        super(BUNDLE_NAME, DeployMessages.class.getClassLoader());
    }

    /**
     * Returns the resource bundle for deploy message keys.
     *
     * <p>Use this when you need direct access to the underlying {@link ResourceBundle}.</p>
     *
     * @return deploy-message resource bundle
     */
    public static ResourceBundle getBundle() {
        return INSTANCE.getResourceBundle();
    }

    /**
     * Returns the localized message for an exact deploy key.
     *
     * <p>Use this for fixed user-facing deploy messages.</p>
     *
     * @param key message key
     * @return localized message
     */
    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    /**
     * Returns the localized message for an exact deploy key.
     *
     * <p>This is a concise wrapper around {@link #getString(String)}.</p>
     *
     * @param key message key
     * @return localized message
     */
    public static String get(String key) {
        // Same result as getString.
        return getString(key);
    }

    /**
     * Formats a deploy message template with runtime arguments.
     *
     * <p>Use this when the deploy message contains placeholders.</p>
     *
     * @param key message key
     * @param arguments formatting arguments
     * @return formatted message
     */
    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    /**
     * Returns an integer metadata value for a deploy key.
     *
     * <p>Use this for numeric deploy metadata.</p>
     *
     * @param key metadata key
     * @return integer metadata value
     */
    public static Integer getInteger(String key) {
        return INSTANCE.getIntegerImpl(key);
    }
}
