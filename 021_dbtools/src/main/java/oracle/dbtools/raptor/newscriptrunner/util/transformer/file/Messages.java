package oracle.dbtools.raptor.newscriptrunner.util.transformer.file;

import java.util.Locale;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Error texts of the file transformers, from the resource bundle named after this class; a missing
 * key falls back to the English text held by the key. Each text takes the path as {0}.
 */
final class Messages {

    enum Key {
        NOT_A_FILE("{0} is not a file or cannot be found"),
        NOT_A_DIRECTORY("{0} is not a directory or cannot be found"),
        CREATE_FILE_FAILED("The file {0} could not be created"),
        CREATE_DIRECTORY_FAILED("The directory {0} could not be created"),
        FILE_ALREADY_EXISTS("The file {0} already exists");

        private final String defaultText;

        Key(String defaultText) {
            this.defaultText = defaultText;
        }
    }

    private Messages() {
        // hide constructor
    }

    static String getString(final Key key, final Locale locale) {
        try {
            // The bundle is looked up on every call with this class's loader. A null locale means
            // the JVM default.
            ResourceBundle bundle = ResourceBundle.getBundle(Messages.class.getName(),
                    locale != null ? locale : Locale.getDefault(), Messages.class.getClassLoader());
            // Checked first, so a key absent from every bundle in the chain gives the built-in
            // text instead of an exception.
            if (bundle.containsKey(key.name())) {
                return bundle.getString(key.name());
            }
        } catch (MissingResourceException e) {
            // fall back to the built-in text
        }
        // Returned unformatted, with {0} still in place.
        return key.defaultText;
    }
}
