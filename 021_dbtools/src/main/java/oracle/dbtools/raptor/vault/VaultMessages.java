/*
 * Gives the VAULT command's texts through one shared instance tied to the VaultMessages bundle.
 * The three static methods forward to that instance, so callers never build one themselves.
 */
package oracle.dbtools.raptor.vault;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

/**
 * Messages of the VAULT command.
 */
public class VaultMessages extends MessagesBase {

    private static final String BUNDLE_NAME = "oracle.dbtools.raptor.vault.VaultMessages"; //$NON-NLS-1$
    /**
     * Created when the class loads, so every static call reads the same bundle.
     */
    private static final VaultMessages INSTANCE = new VaultMessages();

    private VaultMessages() {
        // Passes this class's own loader along with the bundle name.
        super( BUNDLE_NAME, VaultMessages.class.getClassLoader() );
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
