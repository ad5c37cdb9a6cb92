/*
 * Looks up localized text for the config commands from one resource bundle. Every static method
 * delegates to a single private instance that loads the bundle through this class's class loader,
 * and get is just another name for getString.
 */
package oracle.dbtools.extension.model.commands.config;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

public class ConfigMessages extends MessagesBase {
    /**
     * Each constant's value is its own name, so a constant and the matching string literal select
     * the same bundle key.
     */
    public static final String CHAT_MODEL_CONFIGURED = "CHAT_MODEL_CONFIGURED";
    public static final String MODEL_CONFIG_MISSING = "MODEL_CONFIG_MISSING";
    public static final String START_CHAT_MODEL_CONFIG = "START_CHAT_MODEL_CONFIG";
    public static final String EMBEDDING_MODEL_CONFIGURED = "EMBEDDING_MODEL_CONFIGURED";
    public static final String START_EMBEDDING_MODEL_CONFIG = "START_EMBEDDING_MODEL_CONFIG";
    public static final String CHAT_MODEL_CONFIG_MISSING = "CHAT_MODEL_CONFIG_MISSING";
    public static final String EFFECTIVE_OCI_PROFILE = "EFFECTIVE_OCI_PROFILE";
    public static final String EMBEDDING_TABLES_CONFIGURED = "EMBEDDING_TABLES_CONFIGURED";
    public static final String EFFECTIVE_OCI_CONFIG_PATH = "EFFECTIVE_OCI_CONFIG_PATH";
    private static final String BUNDLE_NAME = "oracle.dbtools.extension.model.commands.config.ConfigMessages";
    /**
     * Created once when the class initializes, and the private constructor stops any other
     * instance being made.
     */
    private static final ConfigMessages INSTANCE = new ConfigMessages();

    private ConfigMessages() {
        super(BUNDLE_NAME, ConfigMessages.class.getClassLoader());
    }

    public static ResourceBundle getBundle() {
        return INSTANCE.getResourceBundle();
    }

    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    public static String get(String key) {
        return getString(key);
    }

    /**
     * The arguments are passed with the key to the base class's formatImpl, which builds the final
     * text.
     */
    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    public static Integer getInteger(String key) {
        return INSTANCE.getIntegerImpl(key);
    }
}
