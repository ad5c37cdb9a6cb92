/*
 * Localized strings for the formatter package, looked up in the Messages resource bundle through
 * one shared instance. The public constants are the bundle keys. The static methods forward to
 * that instance's MessagesBase lookups, so callers never create an instance of their own.
 */
package oracle.dbtools.raptor.format;

import java.util.ResourceBundle;

import oracle.dbtools.core.l8n.MessagesBase;

public class Messages extends MessagesBase {

    public static final String DelimitedFormatter_4 = "DelimitedFormatter.4"; //$NON-NLS-1$
    public static final String LoaderFormatter_0 = "LoaderFormatter.0"; //$NON-NLS-1$
    public static final String T2Formatter_0 = "T2Formatter.0"; //$NON-NLS-1$
    public static final String LoaderFormatter_3 = "LoaderFormatter.3"; //$NON-NLS-1$
    public static final String ResultsFormatter_14 = "ResultsFormatter.14"; //$NON-NLS-1$
    public static final String DataPumpFormatter_0 = "DataPumpFormatter.0"; //$NON-NLS-1$
    public static final String CSVFormatter_0 = "CSVFormatter.0"; //$NON-NLS-1$
    public static final String ResultsFormatter_15 = "ResultsFormatter.15"; //$NON-NLS-1$
    public static final String XMLFormatter_0 = "XMLFormatter.0"; //$NON-NLS-1$
    public static final String CopyFormatter_0 = "CopyFormatter.0"; //$NON-NLS-1$
    public static final String LoaderFormatter_55 = "LoaderFormatter.55"; //$NON-NLS-1$
    public static final String FixedFormatter_1 = "FixedFormatter.1"; //$NON-NLS-1$
    public static final String UNABLE_TO_REGISTER_FORMATTER = "UNABLE_TO_REGISTER_FORMATTER"; //$NON-NLS-1$
    public static final String ExcelFormatter_3 = "ExcelFormatter.3"; //$NON-NLS-1$
    public static final String ResultSetFormatterWrapper_1 = "ResultSetFormatterWrapper.1"; //$NON-NLS-1$
    public static final String TxtFormatter_0 = "TxtFormatter.0"; //$NON-NLS-1$
    public static final String XLSXFormatter_0 = "XLSXFormatter.0"; //$NON-NLS-1$
    public static final String XLSFormatter_NameError = "XLSFormatter.NameError"; //$NON-NLS-1$
    /**
     * Its value equals the literal key that JSONPrettyFormatter's constructor passes for its
     * description.
     */
    public static final String JSONFormatter_0 = "JSONFormatter.0"; //$NON-NLS-1$

    private static final String BUNDLE_NAME = "oracle.dbtools.raptor.format.Messages"; //$NON-NLS-1$
    /**
     * Built once when the class loads, with this class's loader, so the bundle is looked up on the
     * same classpath as this package.
     */
    private static final Messages INSTANCE = new Messages();

    /**
     * Private, so INSTANCE is the only instance.
     */
    private Messages() {
        super( BUNDLE_NAME, Messages.class.getClassLoader() );
    }

    public static ResourceBundle getBundle() {
        return INSTANCE.getResourceBundle();
    }

    public static String getString( final String key ) {
        return INSTANCE.getStringImpl( key );
    }

    /**
     * Alias for getString.
     */
    public static String get( final String key ) {
        return getString( key );
    }

    /**
     * Fills the key's text with the given arguments through formatImpl.
     */
    public static String format( final String key, final Object... arguments ) {
        return INSTANCE.formatImpl( key, arguments );
    }

    /**
     * Reads the key's value as an Integer through getIntegerImpl.
     */
    public static Integer getInteger( final String key ) {
        return INSTANCE.getIntegerImpl( key );
    }

}
