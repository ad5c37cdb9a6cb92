package oracle.dbtools.sqlcl.commands.aq;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * Singleton accessor for this extension's message bundle; every lookup goes through INSTANCE.
 */
public class AQMessages extends MessagesBase {
    

    public static final String AQEXP_INVALID_BIND = "AQEXP.INVALID_BIND";
    
    public static final String AQEXP_INVALID_PAYLOAD = "AQEXP.INVALID_PAYLOAD";
    
    public static final String AQEXP_INVALID_COMMAND = "AQEXP.INVALID_COMMAND";
    
    public static final String AQEXP_SUCCESS_COMMAND = "AQEXP.SUCCESS_COMMAND";
    
    public static final String AQCMD_SYNTAX = "AQCMD.SYNTAX";
    
    public static final String AQCMDVERSION = "AQCMDVERSION";
    
    public static final String AQEXP_MISSING_COMPULSORY = "AQEXP.MISSING_COMPULSORY";
    
    public static final String AQEXP_INVALID_FILE = "AQEXP.INVALID_FILE";
    
    public static final String AQCMDEXTENSIONDESCRIPTION = "AQCMDEXTENSIONDESCRIPTION";
    
    public static final String AQEXP_MUTUAL_EXCLUSION = "AQEXP.MUTUAL_EXCLUSION";
    
    public static final String AQCMD_TITLE = "AQCMD.TITLE";
    
    /**
     * Must match the base name of the properties bundle packaged with this class.
     */
    private static final String BUNDLE_NAME = "oracle.dbtools.sqlcl.commands.aq.AQMessages";

    /**
     * Built eagerly when the class loads, so a missing bundle fails at first use of any static
     * method.
     */
    private static final AQMessages INSTANCE = new AQMessages();

    private AQMessages() {
        // The module's own class loader is used so the bundle is found inside this module and not
        // in the caller's.
        super(BUNDLE_NAME, AQMessages.class.getClassLoader());
    }

    /**
     * Get management message list.
     * @return ResourceBundle
     */
    public static ResourceBundle getBundle() {
        return INSTANCE.getResourceBundle();
    }
    
    /**
     * Get string of management message, containing the placeholders.
     * @param key the key of the message
     * @return String of message
     */
    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }
    
    /**
     * Get string of management message, containing the placeholders.
     * @param key the key of the message
     * @return String of message
     */
    public static String get(String key) {
        // Alias for getString, kept so either name can be used.
        return getString(key);
    }
    
    /**
     * Get formatted string of management messages, placeholders filled.
     * @param key the key of the message
     * @param arguments the replacement arguments
     * @see String#format(String, Object...)
     * @return Formated string. Placeholders filled from arguments.
     */
    public static String format(String key, Object... arguments) {
        // Placeholders use String.format syntax, so the argument order must match the pattern in
        // the bundle.
        return INSTANCE.formatImpl(key, arguments);
    }

    /**
     * Get management message as an integer
     * @param key the key of the message
     * @return Message value as an integer
     */
    public static Integer getInteger(String key) {
        // For keys whose bundle value is a number.
        return INSTANCE.getIntegerImpl(key);
    }

}
