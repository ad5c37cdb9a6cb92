/*
 * Gives static access to the model command's localized strings, loaded from a resource bundle
 * named after this class's fully qualified name through its own class loader; each static helper
 * forwards to one shared instance.
 */
package oracle.dbtools.extension.model.handler;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

public class ModelCommandMessages extends MessagesBase {
    public static final String MODEL_CMD_VERSION = "MODEL_CMD_VERSION";

    public static final String MODEL_CMD_DESC = "MODEL_CMD_DESC";

    public static final String MODEL_CMD_NAME = "MODEL_CMD_NAME";

    /**
     * Must stay above INSTANCE: static fields initialize in textual order and the constructor
     * reads this value, so moving it below would pass null.
     */
    private static final String BUNDLE_NAME = ModelCommandMessages.class.getName();

    private static final ModelCommandMessages INSTANCE = new ModelCommandMessages();

    private ModelCommandMessages() {
        super(BUNDLE_NAME, ModelCommandMessages.class.getClassLoader());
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

    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    public static Integer getInteger(String key) {
        return INSTANCE.getIntegerImpl(key);
    }
}
