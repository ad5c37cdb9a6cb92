/*
 * Gives static access to one shared message bundle: the private constructor loads the bundle named
 * by BUNDLE_NAME through this class's loader, and each static method hands its call to that single
 * MessagesBase instance.
 */
package oracle.dbtools.extension.model.completers;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * Singleton access to the CompleterMessages resource bundle of the model command's completers.
 */
public class CompleterMessages extends MessagesBase {
    private static final String BUNDLE_NAME = "oracle.dbtools.extension.model.completers.CompleterMessages";
    /**
     * Created once when the class loads, so every static call uses the same loaded bundle.
     */
    private static final CompleterMessages INSTANCE = new CompleterMessages();

    private CompleterMessages() {
        super(BUNDLE_NAME, CompleterMessages.class.getClassLoader());
    }

    public static ResourceBundle getBundle() {
        return INSTANCE.getResourceBundle();
    }

    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    /**
     * get and getString return the same lookup.
     */
    public static String get(String key) {
        return getString(key);
    }

    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }
}
