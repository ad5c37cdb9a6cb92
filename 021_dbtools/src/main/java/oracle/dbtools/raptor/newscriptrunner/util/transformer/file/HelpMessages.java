package oracle.dbtools.raptor.newscriptrunner.util.transformer.file;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Format descriptions of the file transformers for help text, from the resource bundle named after
 * this class; a missing key falls back to the English text held by the key.
 */
final class HelpMessages {

    enum Key {
        FILE("file"),
        PATH("directory");

        private final String defaultText;

        Key(String defaultText) {
            this.defaultText = defaultText;
        }
    }

    private HelpMessages() {
        // hide constructor
    }

    static String getString(final Key key, final Locale locale) {
        try {
            // The bundle is looked up on every call with this class's loader. A null locale means
            // the JVM default.
            ResourceBundle bundle = ResourceBundle.getBundle(HelpMessages.class.getName(),
                    locale != null ? locale : Locale.getDefault(), HelpMessages.class.getClassLoader());
            // Checked first, so a key absent from every bundle in the chain gives the built-in
            // text instead of an exception.
            if (bundle.containsKey(key.name())) {
                return bundle.getString(key.name());
            }
        } catch (MissingResourceException e) {
            // fall back to the built-in text
        }
        return key.defaultText;
    }
}
