/*
 * Gives the serveroutput code static access to its localized messages: each static method hands
 * off to one private instance of this MessagesBase subclass, built over the resource bundle named
 * by BUNDLE_NAME and loaded through this class's own class loader.
 */
package oracle.dbtools.raptor.newscriptrunner.settings.namespaces.serveroutput;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

public class Messages extends MessagesBase {

    /**
     * Each key string equals its constant's name; SizeTransformer and FormatTransformer pass these
     * keys to getString when they record errors.
     */
    public static final String SERVEROUTPUT_INVALID_FORMAT = "SERVEROUTPUT_INVALID_FORMAT";
    public static final String SERVEROUTPUT_ERROR = "SERVEROUTPUT_ERROR";

    public static final String SETSERVEROUTPUTONOROFF ="SETSERVEROUTPUTONOROFF";
    public static final String SETSERVEROUTPUTONOROFFOPT= "SETSERVEROUTPUTONOROFFOPT";
    
    private static final String BUNDLE_NAME = "oracle.dbtools.raptor.newscriptrunner.settings.namespaces.serveroutput.Messages";
    /**
     * Created when the class loads; every static method below routes through this instance.
     */
    private static final Messages INSTANCE = new Messages();

    private Messages() {
        super(BUNDLE_NAME, Messages.class.getClassLoader());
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

    public static String format(String key, Object... arguments) {
        return INSTANCE.formatImpl(key, arguments);
    }

    public static Integer getInteger(String key) {
        return INSTANCE.getIntegerImpl(key);
    }
}
