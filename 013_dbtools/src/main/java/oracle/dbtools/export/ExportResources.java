/*
 * Serves export messages from one resource bundle through a single shared instance: getString and
 * get look a message up by key, and format fills its placeholders with the given arguments, as
 * validateSaveAsDir does with the directory name.
 */
package oracle.dbtools.export;

import oracle.dbtools.core.l8n.MessagesBase;

public class ExportResources extends MessagesBase {
    private static final String BUNDLE_NAME = "oracle.dbtools.export.ExportResources"; //$NON-NLS-1$

    private static final ExportResources INSTANCE = new ExportResources();

    private ExportResources() {
        super(BUNDLE_NAME, ExportResources.class.getClassLoader());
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
