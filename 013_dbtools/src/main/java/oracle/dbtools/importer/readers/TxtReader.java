package oracle.dbtools.importer.readers;

/**
 * Tab separated text: a delimited reader whose default delimiter is a tab.
 */
public class TxtReader extends DelimitedReader {
    public static final String NAME = "Text"; //$NON-NLS-1$
    public static final String TYPE = "txt"; //$NON-NLS-1$
    public static final String FORMAT = "txt"; //$NON-NLS-1$

    @Override
    public String getName() {
        return NAME;
    }

    @Override
    public String getType() {
        return TYPE;
    }

    @Override
    public String getFormat() {
        return FORMAT;
    }

    @Override
    public String getDefaultDelimiter() {
        return "\t"; //$NON-NLS-1$
    }
}
