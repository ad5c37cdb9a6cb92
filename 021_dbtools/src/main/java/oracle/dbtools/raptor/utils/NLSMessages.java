package oracle.dbtools.raptor.utils;

import java.sql.Connection;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Messages in the language of the database session (NLS_LANGUAGE), falling back to the JVM's.
 * Message classes extend it and look their keys up through {@link #getString(String, String, Connection)}.
 */
public class NLSMessages {
    protected NLSMessages() {
    }

    /**
     * The message from the bundle for the session's locale.
     *
     * @throws java.util.MissingResourceException when the bundle or key is missing
     */
    protected static String getString(String bundleName, String key, Connection conn) {
        // Without a connection, the JVM's locale is used and no session query runs.
        Locale locale = conn == null ? Locale.getDefault() : NLSUtils.getNLSSessionLocale(conn);
        // The context class loader is tried first. When it is absent or lacks the bundle, this
        // class's loader is used, and a failure there propagates.
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        if (cl == null) {
            cl = NLSMessages.class.getClassLoader();
        }
        ResourceBundle rb;
        try {
            rb = ResourceBundle.getBundle(bundleName, locale, cl);
        } catch (java.util.MissingResourceException e) {
            rb = ResourceBundle.getBundle(bundleName, locale, NLSMessages.class.getClassLoader());
        }
        return rb.getString(key);
    }
}
