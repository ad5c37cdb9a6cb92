/*
 * Serves importer messages from its own resource bundle through one shared instance created when
 * the class loads; get is the same lookup as getString, and format fills the message's
 * placeholders with the arguments.
 */
package oracle.dbtools.importer;

import oracle.dbtools.core.l8n.MessagesBase;

public class ImportResources extends MessagesBase {
    private static final String BUNDLE_NAME = "oracle.dbtools.importer.ImportResources"; //$NON-NLS-1$

    private static final ImportResources INSTANCE = new ImportResources();

    private ImportResources() {
        super(BUNDLE_NAME, ImportResources.class.getClassLoader());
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
}
