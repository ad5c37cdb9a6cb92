package oracle.dbtools.importer.readers;

/**
 * Comma separated values: a delimited reader whose delimiter is always a comma.
 */
public class CSVReader extends DelimitedReader {
    public static final String NAME = "CSV"; //$NON-NLS-1$
    public static final String TYPE = "csv"; //$NON-NLS-1$
    public static final String FORMAT = "csv"; //$NON-NLS-1$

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
    protected String delimiter() {
        return ","; //$NON-NLS-1$
    }
}
