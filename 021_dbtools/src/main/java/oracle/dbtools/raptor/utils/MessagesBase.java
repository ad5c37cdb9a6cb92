package oracle.dbtools.raptor.utils;

/**
 * Base capability for retrieving localized messages from resource bundles.
 *
 */
public abstract class MessagesBase extends oracle.dbtools.core.l8n.MessagesBase {

    /**
     * Constructs an instance from the class loader responsible
     * for loading the specific subclass and a resource bundle name.
     *
     * @param bundleName The name of the resource bundle
     * @param cl The classloader to use
     */
    protected MessagesBase(final String bundleName, final ClassLoader cl) {
        // Bundles are looked up through the given loader, so subclasses pass the loader that holds
        // their bundle.
        super(bundleName, cl);
    }
}
