// Stand-in for the maker's message-bundle base class (oracle.dbtools.core.l8n.MessagesBase).
package oracle.dbtools.core.l8n;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up localized strings in a named resource bundle found through a given class loader.
 * A missing bundle or key never throws: the key comes back wrapped as {@code !key!}.
 */
public abstract class MessagesBase {

    private final String bundleName;
    private final ClassLoader loader;
    private volatile ResourceBundle bundle;

    protected MessagesBase(String bundleName, ClassLoader cl) {
        this.bundleName = bundleName;
        this.loader = cl != null ? cl : MessagesBase.class.getClassLoader();
    }

    /** The bundle, loaded on first use; an empty bundle when none is found. */
    public ResourceBundle getResourceBundle() {
        ResourceBundle b = bundle;
        if (b == null) {
            try {
                b = ResourceBundle.getBundle(bundleName, Locale.getDefault(), loader);
            } catch (MissingResourceException e) {
                b = new EmptyBundle();
            }
            bundle = b;
        }
        return b;
    }

    protected String getStringImpl(String key) {
        if (key == null) {
            return null;
        }
        try {
            return getResourceBundle().getString(key);
        } catch (MissingResourceException | ClassCastException e) {
            return '!' + key + '!';
        }
    }

    protected String formatImpl(String key, Object... args) {
        String pattern = getStringImpl(key);
        if (pattern == null || args == null || args.length == 0) {
            // MessageFormat would still turn '' into ', so keep the same treatment with no arguments
            return pattern == null ? null : safeFormat(pattern, new Object[0]);
        }
        return safeFormat(pattern, args);
    }

    private static String safeFormat(String pattern, Object[] args) {
        try {
            return new MessageFormat(pattern, Locale.getDefault()).format(args);
        } catch (IllegalArgumentException e) {
            return pattern;
        }
    }

    protected Integer getIntegerImpl(String key) {
        String value = getStringImpl(key);
        if (value == null) {
            return null;
        }
        try {
            return Integer.valueOf(value.trim());
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static final class EmptyBundle extends ResourceBundle {
        @Override
        protected Object handleGetObject(String key) {
            return null;
        }

        @Override
        public Enumeration<String> getKeys() {
            return Collections.emptyEnumeration();
        }
    }
}
