/*
 * Gives static access to the localized export messages. They come from the resource bundle named
 * by BUNDLE_NAME, loaded through this class's class loader. A single private instance holds the
 * bundle, and every public method is a static wrapper that forwards to the base class through it.
 * The key constants name bundle entries.
 */
package oracle.dbtools.extension.project.commands.export;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

public class ExportMessages extends MessagesBase {

    /**
     * Each constant's value is its own name used as a bundle key, except this one, whose key
     * contains a dot.
     */
    public static final String SQLclVersion_VERSION = "SQLclVersion.VERSION";
    public static final String FILTERS_FILE_NOT_FOUND = "FILTERS_FILE_NOT_FOUND";
    public static final String EXPORT_PROJECT_SETTINGS_NO_SCHEMAS = "EXPORT_PROJECT_SETTINGS_NO_SCHEMAS";
    public static final String FILTER_DOESNT_MATCH_ANY_VIEW = "FILTER_DOESNT_MATCH_ANY_VIEW";
    public static final String EXPORTED_N_OBJECTS = "EXPORTED_N_OBJECTS";
    public static final String INTERNAL_FILTERS_MISSING = "INTERNAL_FILTERS_MISSING";
    public static final String FILTER_SYNTAX_ERROR = "FILTER_SYNTAX_ERROR";
    public static final String EXPORT_PROJECT_NOT_IDENTIFIED = "EXPORT_PROJECT_NOT_IDENTIFIED";
    public static final String LISTED_N_OBJECTS = "LISTED_N_OBJECTS";
    public static final String INTERNAL_FILTERS_FOUND = "INTERNAL_FILTERS_FOUND";
    public static final String EXPORT_ELAPSED = "EXPORT_ELAPSED";
    public static final String EXPORT_ERRORS = "EXPORT_ERRORS";
    public static final String FILTER_DOESNT_MATCH_ANY_COLUMN = "FILTER_DOESNT_MATCH_ANY_COLUMN";

    private static final String BUNDLE_NAME = "oracle.dbtools.extension.project.commands.export.ExportMessages";//$NON-NLS-1$


    /**
     * Created eagerly when the class loads; the private constructor keeps this the only instance.
     */
    private static final ExportMessages INSTANCE = new ExportMessages();

    private ExportMessages() {
        super(BUNDLE_NAME, ExportMessages.class.getClassLoader());
    }

    public static ResourceBundle getBundle() {
        return INSTANCE.getResourceBundle();
    }
    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }
    /**
     * Alias of getString, with the same lookup.
     */
    public static String get(String key) {
        return getString(key);
    }

    /**
     * Looks up the pattern for key and fills in the arguments through the base class.
     */
    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    /**
     * Reads the entry for key as an Integer through the base class.
     */
    public static Integer getInteger(String key) {
        return INSTANCE.getIntegerImpl(key);
    }
}
