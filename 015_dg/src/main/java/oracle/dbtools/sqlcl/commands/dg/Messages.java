package oracle.dbtools.sqlcl.commands.dg;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * The DG command's message bundle (keys DGCmd.*). Texts with placeholders are MessageFormat
 * patterns; the callers format them.
 */
public class Messages extends MessagesBase {

    /**
     * The bundle base name; the properties files must sit in this package under the name Messages.
     */
    private static final String BUNDLE_NAME = "oracle.dbtools.sqlcl.commands.dg.Messages"; //$NON-NLS-1$

    /**
     * A single instance created when the class loads; every static accessor goes through it.
     */
    private static final Messages INSTANCE = new Messages();

    private Messages() {
        super(BUNDLE_NAME, Messages.class.getClassLoader());
    }

    public static ResourceBundle getBundle() {
        return INSTANCE.getResourceBundle();
    }

    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }
}
