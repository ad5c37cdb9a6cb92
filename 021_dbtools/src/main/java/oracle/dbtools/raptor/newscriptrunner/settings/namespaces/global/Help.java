/*
 * Gives static access to the localized help texts of the global settings through one shared
 * MessagesBase instance loaded with this class's class loader. The public constants name keys in
 * that bundle, and each static accessor forwards to the matching method of that instance.
 */
package oracle.dbtools.raptor.newscriptrunner.settings.namespaces.global;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

public class Help extends MessagesBase {

    /**
     * Each constant's value equals its name, so the constants can be passed straight to getString
     * or format.
     */
    public static final String CLASSICMODE = "CLASSICMODE"; 
    public static final String ECHO = "ECHO"; 
    public static final String CONCAT = "CONCAT"; 
    public static final String LONGCHUNKSIZE = "LONGCHUNKSIZE"; 
    public static final String LDAPCON = "LDAPCON"; 
    public static final String CON_ID = "CON_ID"; 
    public static final String ARRAYSIZE = "ARRAYSIZE"; 
    public static final String COLSEP = "COLSEP"; 
    public static final String CLOSECURSOR = "CLOSECURSOR"; 
    public static final String HEADING = "HEADING"; 
    public static final String NOVERWRITE = "NOVERWRITE"; 
    public static final String ESCCHAR = "ESCCHAR"; 
    public static final String TRIMSPOOL = "TRIMSPOOL"; 
    public static final String GLOBAL = "GLOBAL"; 
    public static final String LINENUMBERS = "LINENUMBERS"; 
    public static final String GLOGIN = "GLOGIN"; 
    public static final String LONG = "LONG"; 
    public static final String SHOWMODE = "SHOWMODE"; 
    public static final String MOUSE = "MOUSE"; 
    public static final String BLOCKTERMINATOR = "BLOCKTERMINATOR"; 
    public static final String TIME = "TIME"; 
    public static final String RESTRICT = "RESTRICT"; 
    public static final String SETCOLINVISIBLE = "SETCOLINVISIBLE"; 
    public static final String APPINFO = "APPINFO"; 
    public static final String TRIMOUT = "TRIMOUT"; 
    public static final String HEADSEP = "HEADSEP"; 
    public static final String SQLBLANKLINES = "SQLBLANKLINES"; 
    public static final String EDITFILE = "EDITFILE"; 
    public static final String ESCAPE = "ESCAPE"; 
    public static final String PRINTTHEME = "PRINTTHEME"; 
    public static final String EXITCOMMIT = "EXITCOMMIT"; 
    public static final String AUTOPRINT = "AUTOPRINT"; 
    public static final String EDITOR = "EDITOR"; 
    public static final String TIMING = "TIMING"; 
    public static final String ERRORDETAILS = "ERRORDETAILS"; 
    public static final String ENCODING = "ENCODING"; 
    public static final String EMBEDDED = "EMBEDDED"; 
    public static final String LINESIZE = "LINESIZE"; 
    public static final String AUTOCOMMIT = "AUTOCOMMIT"; 
    public static final String CON_NAME = "CON_NAME"; 
    public static final String NET = "NET"; 
    public static final String COPYCOMMIT = "COPYCOMMIT"; 
    public static final String PAGESIZE = "PAGESIZE"; 
    private static final String BUNDLE_NAME =
        "oracle.dbtools.raptor.newscriptrunner.settings.namespaces.global.Help";
    /**
     * Created eagerly when the class initializes, so the bundle is bound once and reused by every
     * accessor.
     */
    private static final Help INSTANCE = new Help();

    private Help() {
        // The name passed here is the same string as BUNDLE_NAME, and the bundle is resolved
        // through the loader that loaded this class.
        super("oracle.dbtools.raptor.newscriptrunner.settings.namespaces.global.Help",
           Help.class.getClassLoader());
    }

    /**
     * Exposes the ResourceBundle held by the shared instance.
     */
    public static ResourceBundle getBundle() {
        return INSTANCE.getResourceBundle();
    }

    public static String getString(String key) {
        return INSTANCE.getStringImpl(key);
    }

    /**
     * Alias for getString.
     */
    public static String get(String key) {
        return getString(key);
   	}

    /**
     * Fills the text under key with the given arguments through the base class's formatting.
     */
    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    /**
     * Reads the entry under key as an Integer through the base class.
     */
    public static Integer getInteger(String key) {
        return INSTANCE.getIntegerImpl(key);
    }
}
