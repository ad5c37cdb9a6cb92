package oracle.dbtools.importer.core;

/**
 * Keys of the {@link ImportProperties} an import is described by.
 */
public final class ImportKeys {
    public static final String CONNECTION_NAME = "CONNECTION_NAME"; //$NON-NLS-1$

    private ImportKeys() {
    }
}
