package oracle.dbtools.importer.readers;

/**
 * Tab separated values (.tsv): a text reader whose delimiter is always a tab and whose fields are
 * not enclosed.
 */
public class TxtReader2 extends TxtReader {
    public static final String NAME = "Tab Separated"; //$NON-NLS-1$
    public static final String TYPE = "tsv"; //$NON-NLS-1$
    public static final String FORMAT = "tsv"; //$NON-NLS-1$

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
    public boolean isDelimiterConfigurable() {
        return false;
    }

    @Override
    public boolean isEnclosuresSupported() {
        return false;
    }

    @Override
    protected String delimiter() {
        return "\t"; //$NON-NLS-1$
    }

    @Override
    protected String left() {
        return null;
    }
}
