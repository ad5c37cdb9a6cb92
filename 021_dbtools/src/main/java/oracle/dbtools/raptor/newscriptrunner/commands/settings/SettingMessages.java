/*
 * Gives localized text for the settings commands from one resource bundle, which is loaded through
 * this class's own loader when the class initializes. Every static helper goes through the single
 * INSTANCE; get is an alias of getString. The string constants are bundle keys, not message text.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.settings;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

public class SettingMessages extends MessagesBase {
    public static final String MISSING_SET_OPTION = "MISSING_SET_OPTION";
    public static final String SETTING_NOT_FOUND = "SETTING_NOT_FOUND";
    public static final String INVALID_SET_SYNTAX = "INVALID_SET_SYNTAX";

    public static final String SQLCL_VERSION = "SQLCL_VERSION";
    
    private static final String BUNDLE_NAME = "oracle.dbtools.raptor.newscriptrunner.commands.settings.SettingMessages";

    private static final SettingMessages INSTANCE = new SettingMessages(); 
    private SettingMessages() {
        super(BUNDLE_NAME, SettingMessages.class.getClassLoader());
    }

    public static ResourceBundle getBundle() {
        return INSTANCE.getResourceBundle();
    }
    
    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    public static String get(String key) {
        return getString(key);
    }
    
    public static String format(String key, Object ... msgArgs) {
        return INSTANCE.formatImpl(key, msgArgs);
    }

    public static Integer getInteger(String key) {
        return INSTANCE.getIntegerImpl(key);
    }
}
