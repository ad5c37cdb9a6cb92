package oracle.dbtools.importer.core;

import oracle.dbtools.datatools.BaseDataFormat;

/**
 * The format of a file being imported: the shared delimited settings plus rows to skip, where the
 * header sits relative to them (0 after the skipped rows, 1 before) and an optional row limit.
 */
public class ImportDataFormat extends BaseDataFormat {
    private int skipRows;
    private int headerLocation;
    private boolean useLoadLimit;
    private int loadLimit;

    public ImportDataFormat(int mode, String format) {
        super(mode);
        setFormat(format);
    }

    public int getSkipRows() {
        return skipRows;
    }

    public void setSkipRows(int skipRows) {
        this.skipRows = Math.max(0, skipRows);
    }

    public int getHeaderLocation() {
        return headerLocation;
    }

    public void setHeaderLocation(int headerLocation) {
        this.headerLocation = headerLocation;
    }

    public boolean isUseLoadLimit() {
        return useLoadLimit;
    }

    public void setUseLoadLimit(boolean useLoadLimit) {
        this.useLoadLimit = useLoadLimit;
    }

    public int getLoadLimit() {
        return loadLimit;
    }

    public void setLoadLimit(int loadLimit) {
        this.loadLimit = loadLimit;
    }
}
