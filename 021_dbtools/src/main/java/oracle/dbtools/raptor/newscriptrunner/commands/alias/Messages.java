/*
 * Serves the ALIAS command's texts from one resource bundle through a single shared instance;
 * static methods fetch a text by key or format it with arguments.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.alias;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * Messages of the ALIAS command.
 */
public class Messages extends MessagesBase {

    private static final String BUNDLE_NAME = "oracle.dbtools.raptor.newscriptrunner.commands.alias.Messages"; //$NON-NLS-1$
    /**
     * Created once when the class loads; each static method delegates to it.
     */
    private static final Messages INSTANCE = new Messages();

    private Messages() {
        super( BUNDLE_NAME, Messages.class.getClassLoader() );
    }

    public static ResourceBundle getBundle() {
        return INSTANCE.getResourceBundle();
    }

    public static String getString( final String key ) {
        return INSTANCE.getStringImpl( key );
    }

    public static String format( final String key, final Object... arguments ) {
        return INSTANCE.formatImpl( key, arguments );
    }
}
