package oracle.dbtools.cmdline;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * Looks up localized text from the bundle named below through one shared instance; the constants
 * are bundle keys, not the text.
 */
public class Messages extends MessagesBase {

    public static final String SQLclVersion_VERSION = "SQLclVersion.VERSION";
    public static final String EXTENSION_NAME = "EXTENSION.NAME";
    public static final String LOAD_DESCRIPTION = "LOAD_DESCRIPTION";
    public static final String UNLOAD_DESCRIPTION = "UNLOAD_DESCRIPTION";
    public static final String EXTENSION_DESCRIPTION = "EXTENSION.DESCRIPTION";
    public static final String UNSUPPORTED_FORMAT = "UNSUPPORTED_FORMAT";
    public static final String DATA_FILE_DOES_NOT_MATCH_FORMAT = "DATA_FILE_DOES_NOT_MATCH_FORMAT";

    /**
     * Must match the properties bundle's base name and package, or every lookup resolves against a
     * missing bundle.
     */
    private static final String BUNDLE_NAME = "oracle.dbtools.cmdline.Messages"; //$NON-NLS-1$

    /**
     * Created eagerly at class load, so every static accessor can use it without a null check.
     */
    private static final Messages INSTANCE = new Messages();

    private Messages() {
        // Uses this class's loader so the bundle is resolved from the module that holds it.
        super(BUNDLE_NAME, Messages.class.getClassLoader());
    }

    
    /**
     * Retrieves the {@link ResourceBundle} for this instance.
     */
    public static ResourceBundle getBundle() {
        return INSTANCE.getResourceBundle();
    }

    /**
     * Retrieves a {@link String} from the {@link ResourceBundle} for this instance.
     * 
     * @param key the key of the string
     * 
     * @return the string associated with the key
     */
    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    /**
     * Retrieves a {@link String} from the {@link ResourceBundle} for this instance.
     * 
     * @param key the key of the string
     * 
     * @return the string associated with the key
     */
    public static String get(String key) {
        // Alias of getString, kept so callers may use the shorter name.
        return getString(key);
    }

    /**
     * Retrieves a {@link String} from the {@link ResourceBundle} for this instance and
     * formats it with the given arguments.
     * 
     * @param key the formatting string's key
     * @param arguments the arguments
     * 
     * @return the formatted string
     */
    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    /**
     * Retrieves an {@link Integer} from the {@link ResourceBundle} for this instance.
     * 
     * @param key the key of the integer
     * 
     * @return the integer value associated with the key
     */
    public static Integer getInteger(String key) {
        return INSTANCE.getIntegerImpl(key);
    }

}
