package oracle.dbtools.extract.models;

import oracle.dbtools.datatools.BaseDataFormat;

/**
 * The format of the data an extract (export) writes: csv, delimited, insert, xls, xlsx...
 */
public class ExtractDataFormat extends BaseDataFormat {
    public static final String CSV = "csv"; //$NON-NLS-1$
    public static final String LDR_DEFAULT_DELIMITER = "|"; //$NON-NLS-1$

    public ExtractDataFormat(int mode) {
        super(mode);
        // New data formats start as csv.
        setFormat(CSV);
    }
}
