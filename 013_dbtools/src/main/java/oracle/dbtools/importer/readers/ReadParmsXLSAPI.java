/*
 * Holds the options for reading spreadsheet data and is built through the nested Builder. The
 * Builder starts with the XLS service type, a header row that comes before the skipped rows, no
 * skipped rows, the UNLIMITED row and line limits, and page 0. The constructor passes header,
 * skip, limit and the read service builder to ReadParmsAPI. It keeps service type, page number,
 * terminator and line maximum in its own fields for the getters here.
 */
package oracle.dbtools.importer.readers;

import oracle.dbtools.data.readservice.ReadParmsAPI;
import oracle.dbtools.data.readservice.ReadService;

public class ReadParmsXLSAPI extends ReadParmsAPI {

    private ReadParmsAPI.SERVICE_TYPE serviceType;
    private int lineMax;
    private String lineEnd;
    private int pageNumber;

    public static class Builder {

        /**
         * These defaults apply to any setting that is not called before build.
         */
        private ReadParmsAPI.SERVICE_TYPE serviceType = ReadParmsAPI.SERVICE_TYPE.XLS;
        private boolean header = true;
        private boolean headerBeforeSkip = true;
        private int skipRows = 0;
        private int limitRows = ReadParmsAPI.UNLIMITED;
        private int pageNumber = 0;
        private ReadService.Builder readServiceBuilder;
        private String _lineEnd;
        private int _lineMax = ReadParmsAPI.UNLIMITED;

        public Builder header(boolean header) {
            this.header = header;
            return this;
        }

        public Builder headerBeforeSkip(boolean headerBeforeSkip) {
            this.headerBeforeSkip = headerBeforeSkip;
            return this;
        }

        public Builder skipRows(int skipRows) {
            this.skipRows = skipRows;
            return this;
        }

        public Builder limitRows(int limitRows) {
            this.limitRows = limitRows;
            return this;
        }

        public Builder lineEnd(String lineEnd) {
            if (lineEnd != null) {
                if (lineEnd.equals("\\r")) {
                    _lineEnd = "\r";
                } else if (lineEnd.equals("\\r\\n")) {
                    _lineEnd = "\r\n";
                } else if (lineEnd.equals("\\n")) {
                    _lineEnd = "\n";
                }
            }
            // After this assignment _lineEnd holds the argument exactly as passed, null included.
            _lineEnd = lineEnd;
            return this;
        }

        public Builder readServiceBuilder(ReadService.Builder readServiceBuilder) {
            this.readServiceBuilder = readServiceBuilder;
            return this;
        }
        
        public Builder serviceType(ReadParmsAPI.SERVICE_TYPE serviceType) {
            this.serviceType = serviceType;
            return this;
        }
        
        public Builder pageNumber(int pageNumber) {
            this.pageNumber = pageNumber;
            return this;
        }

        /**
         * Each call creates a new instance from the Builder's current values, so one Builder can
         * produce several parameter sets.
         */
        public ReadParmsXLSAPI build() {
            return new ReadParmsXLSAPI(this);
        }
    }

    public ReadParmsXLSAPI(Builder builder) {
        // Only header, skip, limit and read service pass to the base. The lineEnd and lineMax
        // builder values are copied here into the fields behind getTerminator and getMaxLength.
        super(builder.header, builder.headerBeforeSkip, builder.skipRows, builder.limitRows, builder.readServiceBuilder);
        this.serviceType = builder.serviceType;
        this.pageNumber = builder.pageNumber;
        this.lineEnd = builder._lineEnd;
        this.lineMax = builder._lineMax;
    }

    public ReadParmsAPI.SERVICE_TYPE getServiceType() {
        return this.serviceType;
    }

    /**
     * True only for a delimiter of exactly two spaces: " " fails the length check and "  " passes.
     * A null delimiter throws.
     */
    public static boolean isDelimiterWhiteSpace(String delimiter) {
        return (delimiter.length() > 1 && delimiter.equals("  "));
    }

    /**
     * Reads the JVM's line.separator system property and does not use the terminator set on this
     * object.
     */
    public static String getEnvTerminatorValue() {
        return System.getProperty("line.separator");
    }

    public String getTerminator() {
        return lineEnd;
    }

    public boolean getUseMaxLength() {
        // True only when lineMax is positive.
        return (lineMax > 0 ? true : false);
    }

    public int getMaxLength() {
        return lineMax;
    }

    public int pageNumber() {
        // Returns the page number from the Builder, which is 0 unless pageNumber was called.
        return pageNumber;
    }

}
