/*
 * Gives static access to the retrieval library's UtilMessages bundle through one shared instance;
 * each static method forwards to a lookup that the instance inherits from MessagesBase.
 */
package oracle.dbtools.rag.utils;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * Singleton access to the UtilMessages resource bundle of the retrieval library.
 */
public class UtilMessages extends MessagesBase {
    private static final String BUNDLE_NAME = "oracle.dbtools.rag.utils.UtilMessages";
    /**
     * Built once when the class initialises, and every static method below goes through it.
     */
    private static final UtilMessages INSTANCE = new UtilMessages();

    private UtilMessages() {
        // The bundle is looked up through this class's own class loader.
        super(BUNDLE_NAME, UtilMessages.class.getClassLoader());
    }

    public static ResourceBundle getBundle() {
        return INSTANCE.getResourceBundle();
    }

    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    /**
     * Only delegates to getString, so both names give the same result.
     */
    public static String get(String key) {
        return getString(key);
    }

    /**
     * The arguments go to formatImpl together with the key.
     */
    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    public static Integer getInteger(String key) {
        return INSTANCE.getIntegerImpl(key);
    }
}
