package oracle.dbtools.extension.rest;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * This class provides access to the localized messages of this extension.
 * It offers a more stable interface than using the ResourceBundle directly.
 */
public class RestMessages extends MessagesBase {

    /**
     * Each constant is a key in the bundle named by BUNDLE_NAME and must match an entry there. The
     * value can differ from the field name, as in SQLclVersion_VERSION.
     */
    public static final String SQLclVersion_VERSION = "SQLclVersion.VERSION";
    public static final String File_not_exists = "File_not_exists";
    public static final String REST_Item_Not_Found = "REST_Item_Not_Found";
    public static final String Unknown_module_origin = "Unknown_module_origin";
    public static final String Rest_Description = "Rest_Description";
    public static final String No_module_found = "No_module_found";
    public static final String Old_ORDS = "Old_ORDS";
    public static final String ORDS_Not_Installed_Or_Lack_Of_Privileges = "ORDS_Not_Installed_Or_Lack_Of_Privileges";
    public static final String Ords_not_installed = "Ords_not_installed";
    public static final String Module_named_error = "Module_named_error";
    public static final String Not_connected = "Not_connected";
    public static final String Json_invalid = "Json_invalid";
    public static final String No_module_empty_prefix = "No_module_empty_prefix";
    public static final String Extension_Name = "Extension_Name";
    public static final String No_module_generic = "No_module_generic";
    public static final String Other_Error = "Other_Error";
    public static final String File_required = "File_required";

    /**
     * This field shadows an inherited field of the same name. The annotation suppresses the hiding
     * warning.
     */
    @SuppressWarnings("hiding")
    private static final String BUNDLE_NAME = "oracle.dbtools.extension.rest.RestMessages";

    /**
     * Singleton instance of this class.
     */
    private static final RestMessages INSTANCE = new RestMessages();

    /**
     * Private constructor.  Users of this class must use the static methods on RestMessages.
     */
    private RestMessages() { 
    	// BUNDLE_NAME is a compile-time constant, so it already has its value when INSTANCE is
    	// built during class initialisation. The bundle is looked up through this class's own
    	// loader.
    	super (BUNDLE_NAME, RestMessages.class.getClassLoader());
    }

    /**
     * Return the resource bundle being used by this class.
     * 
     * @return ResourceBundle for this class
     */
    public static ResourceBundle getBundle() {
        // Every static accessor goes through the single INSTANCE, so all callers share one loaded
        // bundle.
        return INSTANCE.getResourceBundle();
    }

    /**
     * Return a localized, formatted string given a key to the bundle and arguments
     * to format.
     * 
     * @param key Identifies a resource entry in the bundle
     * @param arguments Values to substitute into the string
     * @return The formatted string
     */
    public static String format(final String key, final Object... arguments) {
        // The arguments are substituted into the pattern stored under key. With no arguments, an
        // empty array is passed.
        return INSTANCE.formatImpl(key, arguments);
    }

    /**
     * Return the integer value associated with the given key.
     * 
     * @param key Identifies a resource entry in the bundle
     * @return The integer value for the key
     */
    public static Integer getInteger(final String key) {
        return INSTANCE.getIntegerImpl(key);
    }

    /**
     * Return a localized string given a key to the bundle.
     * 
     * @param key Identifies a resource entry in the bundle
     * @return The given resource from the bundle
     */
    public static String getString(final String key) {
        return INSTANCE.getStringImpl(key);
    }

    /**
     * Return a localized string given a key to the bundle.
     * Simpler and shorter than getString.
     * 
     * @param key Identifies a resource entry in the bundle
     * @return The given resource from the bundle
     */
    public static String get(final String key) {
        // Behaves exactly like getString.
        return getString(key);
    }
}
