package oracle.dbtools.raptor.newscriptrunner.commands.CodeScan;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * Help text for CODESCAN; key constants are the option help ids with SH and EX suffixes.
 */
public class Help extends MessagesBase {

	public static final String SETTINGS_SH = "SETTINGS_SH";
    public static final String FORMAT_EX = "FORMAT_EX";
	public static final String DEPTH_EX = "DEPTH_EX";
    public static final String FORMAT_SH = "FORMAT_SH";
    public static final String PATH_SH = "PATH_SH";
    public static final String IGNORE_EX = "IGNORE_EX";
    public static final String PATH_EX = "PATH_EX";
    public static final String IGNORE_SH = "IGNORE_SH";
	public static final String DEPTH_SH = "DEPTH_SH";
    public static final String LIST_RULES_EX = "LIST_RULES_EX";
    public static final String OUTPUT_SH = "OUTPUT_SH";
    public static final String SETTINGS_EX = "SETTINGS_EX";
    public static final String LIST_RULES_SH = "LIST_RULES_SH";
    public static final String OUTPUT_EX = "OUTPUT_EX";

    public static final String CODESCAN = "CODESCAN";
	public static final String CODESCAN_EX = "CODESCAN_EX";

    // The bundle name must match the fully qualified path
	private static final String BUNDLE_NAME = "oracle.dbtools.raptor.newscriptrunner.commands.CodeScan.Help"; //$NON-NLS-1$

    /**
     * Singleton instance
     */
    private static final Help INSTANCE = new Help();

    /**
     * Default constructor, prevents external instantiation
     */
    private Help() {
        // The class's own loader is used so the bundle is found next to this class.
        super(BUNDLE_NAME, Help.class.getClassLoader());
    }

    /**
     * @return Returns the singleton bundle for this messages resource
     */
    public static ResourceBundle getBundle() {
    	return INSTANCE.getResourceBundle();
    }

    /**
     *
     * @param key
     * @return Returns the string for given key
     */
    public static String getString(String key) {
    	return INSTANCE.getStringImpl(key);
    }

    /**
     *
     * @param key
     * @return Returns the string for given key
     */
    public static String get(String key) {
    	return getString(key);
    }

    /**
     * Uses MessageFormat.format
     *
     * @param key
     * @param arguments
     * @return the formatted string for given key
     */
    public static String format(String key, Object... arguments) {
    	// Arguments fill the key's MessageFormat placeholders, so a literal single quote in the
    	// text needs to be doubled.
    	return INSTANCE.formatImpl(key, arguments);
    }

    /**
     *
     * @param key
     * @return Returns the integer for given key
     */
    public static Integer getInteger(String key) {
    	return INSTANCE.getIntegerImpl(key);
    }

}
