package oracle.dbtools.data.loadservice;

import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * LoadParmsAPI is the API for methods of loading data.
 * <p>Each loading method may have additional options specific to that method.
 * <p>The interfaces use a builder pattern.
 * <pre>
 * {@link Builder}({@link oracle.dbtools.data.loadservice.LoadParmsAPI.SERVICE_METHOD SERVICE_METHOD}.JDBC_BATCH)
 * .{@link oracle.dbtools.data.loadservice.LoadParmsAPI.Builder#cleanNames(CLEAN_NAMES) cleanNames}(CLEAN_NAMES.TRANSFORM)
 * .{@link oracle.dbtools.data.loadservice.LoadParmsAPI.Builder#build() build()}
 * </pre>
 *
 */
public class LoadParmsAPI {
    /** @defaultValue 50 */
    public static final int DEFAULT_ERRORS = 50;
    /** @defaultValue UTF8 */
    public static final String DEFAULT_ENCODING = "UTF8";
    /** Unlimited implies no limit. */
    public static final int UNLIMITED = -1;
    /** Response format options. */
    public enum RESPONSE_FORMAT {
        /** Response as raw text. */
        RESPONSE_RAW,
        /** Response as SQL comments. */
        RESPONSE_SQL }

    /** Truncate table options. */
    public enum DELETE_ROWS {
        /** Leave existing rows. */
        FALSE,
        /** Delete existing rows. */
        TRUE,
        /** Truncate table. */
        TRUNCATE }
    /** @defaultValue 50 */
    public static int DEFAULT_BATCH_ROWS = 50;
    /** @defaultValue 10 */
    public static int DEFAULT_BATCHES_PER_COMMIT = 10;
    /** @defaultValue YYYY-MM-DD HH24:MI:SS.FF TZH:TZM */
    public static final String LOAD_TIMESTAMP_TZ_FORMAT = "YYYY-MM-DD HH24:MI:SS.FF TZH:TZM";
    /** @defaultValue YYYY-MM-DD HH24:MI:SS.FF TZR */
    public static final String LOAD_TIMESTAMP_TZR_FORMAT = "YYYY-MM-DD HH24:MI:SS.FF TZR";
    /** @defaultValue YYYY-MM-DD HH24:MI:SS.FF */
    public static final String LOAD_TIMESTAMP_FORMAT = "YYYY-MM-DD HH24:MI:SS.FF";
    /** @defaultValue YYYY-MM-DD */
    public static final String LOAD_DATE_FORMAT = "YYYY-MM-DD";
    /** @defaultValue 100 */
    public static final int DEFAULT_SCAN_ROWS = 100;
    /** SERVICE_METHOD names */
    public enum SERVICE_METHOD {
        /** Uses jdbc batch.  See JDBCBatchLoadService */
        JDBC_BATCH,
        /** Uses a script of sql INSERTs.  See ScriptLoadService */
        SCRIPT }

    /** PROCESS options */
    public enum PROCESS {
        /** Actual load. */
        LOAD,
       /** Create table only. Throws exception if table already exists. */
       DDL_ONLY,
       /** Scan input file and show results only. */
       PREVIEW };

    /** CLEAN_NAMES options */
    public enum CLEAN_NAMES {
        /** Do no transformation. */
        OFF,
        /** Oracle case-insensitive 30 character identifier. */
        TRANSFORM,
        /** Oracle case-insensitive 30 character identifier. */
        TRANSFORM30,
        /** Oracle case-insensitive 128 byte identifier. */
        TRANSFORM128,
        /** Oracle case-sensitive quoted 30 character identifier. */
        QUOTE,
        /** Oracle case-sensitive quoted 30 character identifier. */
        QUOTE30,
        /** Oracle case-sensitive quoted 128 character identifier. */
        QUOTE128,
        /** Unique names of columns. */
        UNIQUE
    }
    /**
     * DDL options
     *
     */
    public enum DDL_OPTION {
        /** Do not generate DDL. */
        NONE,
        /** Generate DDL in response. */
        SHOW,
        /** Execute DDL and generate in response. */
        CREATE
    }
    /** DDL_COL_SIZE options */
    public enum DDL_COL_SIZE {
        /** Compute the actual data size. */
        ACTUAL,
        /** Round up the number or scale to the next integer. */
        ROUNDED,
        /** Choose the maximum value:  4000 for VARCHAR2, 38 for number. */
        MAX
    }
    /** Do Commit options */
    public enum DO_COMMIT {
        /** No commit :  The rows are rolled back. */
        NONE,
        /** Commit of rows at end of process or {@link #_batchesPerCommit} */
        COMMIT,
        /** Commit and continue on error. */
        COMMIT_ON_ERROR };

    /** API parms for validation only */
    private enum PARMS {
        /** SERVICE_METHOD method of loading. See {@link SERVICE_METHOD} */
        SERVICE_METHOD,
        /** CLEAN_NAMES Perform name transformations in column names. See {@link CLEAN_NAMES} */
        CLEAN_NAMES,
        /** Delete Rows in load table. See {@link DELETE_ROWS} */
        DELETE_ROWS,
        /** unknownColumnsFail flag indicating if the load fails on un-recognized colmns. */
        UNKNOWN_COLUMNS_FAIL,
        /** Map of file column names to table column names. */
        MAP_COLUMN_NAMES,
        /** Maximum number of errors before stopping. Default {@link #DEFAULT_ERRORS} */
        ERRORS,
        /** Maximum limit on errors. Default UNLIMITED. */
        ERRORS_MAX,
        /** Batch Row Size. Default {@link #DEFAULT_BATCH_ROWS} */
        BATCH_ROWS,
        /** Maximum Row batch Size. Default UNLIMITED */
        BATCH_MAX,
        /** Batches Per Commit. Default {@link #DEFAULT_BATCHES_PER_COMMIT} */
        BATCHES_PER_COMMIT,
        /** Row limit on import. */
        IMPORT_ROW_LIMIT,
        /** Flag to commit at end of input. See {@link DO_COMMIT}. */
        DO_COMMIT,
        /** Response Format. See {@link RESPONSE_FORMAT} */
        RESPONSE_FORMAT,
        /** Response Encoding. */
        RESPONSE_ENCODING,
        /** Response Locales. */
        RESPONSE_LOCALES,
        /** Response Locale. */
        LOCALE,
        /** Date Format. */
        DATE_FORMAT,
        /** TIMESTAMP Format. */
        TIMESTAMP_FORMAT,
        /** TIMESTAMP TZ Format. */
        TIMESTAMPTZ_FORMAT,
        /** DATE Format Array. */
        DATE_FORMATS,
        /** TIMESTAMP Format Array. */
        TIMESTAMP_FORMATS,
        /** Number of rows to scan. */
        SCAN_ROWS,
        /** PROCESS method. See {@link PROCESS}. */
        PROCESS,
        /** Flag to show the DDL. See {@link DDL_OPTION}. */
        DDL_OPTION,
        /** Column Size method. See {@link DDL_COL_SIZE} */
        DDL_COL_SIZE }

    /**
     * Options for a Load Service.
     */
    public static class Builder {
        /** SERVICE_METHOD method of loading. See {@link SERVICE_METHOD} */
        private SERVICE_METHOD _serviceMethod;
        /** Flag indicating if the load fails on un-recognized colmns. */
        private boolean _isUnknownColumnsFail = true;
        /** Map of file column names to table column names. */
        private Map<String, String> _aliasToColumnMap;
        /** Map of column attributes. */
        private Map<String, ColumnMetadata> _columnMetadataMap;
        /** List of columns to include */
        private List<String> _selectedColumns;
        /** CLEAN_NAMES Perform name transformations in column names. See {@link CLEAN_NAMES} */
        private CLEAN_NAMES _cleanNames = CLEAN_NAMES.UNIQUE;
        /** Delete Rows in load table. See {@link DELETE_ROWS} */
        private DELETE_ROWS _deleteRows = DELETE_ROWS.FALSE;
        /** Error limit. Default {@link #DEFAULT_ERRORS}.  Negative implies UNLIMITED */
        private int _errors = DEFAULT_ERRORS;
        /** Max errors allowed. Default {@link #UNLIMITED} No max limit. */
        private int _errorsMax = UNLIMITED;
        /** Batch Row Size. Default {@link #DEFAULT_BATCH_ROWS} */
        private int _batchRows = DEFAULT_BATCH_ROWS;
        /** Maximum Row batch Size.  Default {@link #UNLIMITED}. */
        private int _batchMax = UNLIMITED;
        /** Batches Per Commit. Default {@link #DEFAULT_BATCHES_PER_COMMIT} */
        private int _batchesPerCommit = DEFAULT_BATCHES_PER_COMMIT;
        /** Row limit on import. */
        private int _importRowLimit;
        /** Response Format. See {@link RESPONSE_FORMAT} */
        private RESPONSE_FORMAT  _responseFormat = RESPONSE_FORMAT.RESPONSE_RAW;
        /** Character Encoding. See {@link #DEFAULT_ENCODING}  */
        private String _responseEncoding = DEFAULT_ENCODING;
        /** Response Locales. */
        private Iterable<Locale> _responseLocales;
        /** Locale. */
        private Locale _locale;
        /** Date Format. Empty implies use default globalization. */
        private String _dateFormat = "";
        /** TIMESTAMP Format. Empty implies use default globalization. */
        private String _timestampFormat = "";
        /** TIMESTAMPTZ Format. Empty implies use default globalization. */
        private String _timestampTZFormat = "";
        /** Date Format Array. */
        private String[] _dateFormats;
        /** TIMESTAMP Format Array. */
        private String[] _timestampFormats;
        /** TIMESTAMP TZ Format Array. */
        private String[] _timestampTZFormats;
        /** Number of rows to scan. */
        private int _scanRows = DEFAULT_SCAN_ROWS;
        /** Max Column Size. Default {@link DDL_COL_SIZE#ROUNDED} */
        private DDL_COL_SIZE _ddlColSize = DDL_COL_SIZE.ROUNDED;
        /** DDL Options. See {@link DDL_OPTION}. */
        private DDL_OPTION _ddlOption = DDL_OPTION.NONE;
        /** PROCESS method. See {@link PROCESS}. */
        private PROCESS _process = PROCESS.LOAD;
        /** Flag to commit at end of input. */
        private DO_COMMIT _doCommit = DO_COMMIT.COMMIT;
        /**
         * Constructor
         * @param serviceMethod Specifies the load method. See {@link SERVICE_METHOD}.
         */
        public Builder(SERVICE_METHOD serviceMethod) {
            _serviceMethod = serviceMethod;
        }
        /**
         * Transform the column names to be compatible with valid identifiers.
         * @param cleanNames the flag controlling the transformation. See {@link CLEAN_NAMES}.
         * @return the builder
         */
        public Builder cleanNames(CLEAN_NAMES cleanNames) {
            _cleanNames = cleanNames;
            return this;
        }
        /**
         * Specifies whether to delete all rows from table.
         * @param deleteRows the flag for deleting rows. See {@link DELETE_ROWS}.
         * @return the builder
         */
        public Builder deleteRows(DELETE_ROWS deleteRows) {
            _deleteRows = deleteRows;
            return this;
        }
        /**
         * Flag for processing when unknown columns are detected.
         * @param isUnknownColumnsFail true if unknown column error should stop processing.
         * @return the builder
         */
        public Builder unknownColumnsFail(boolean isUnknownColumnsFail) {
            _isUnknownColumnsFail = isUnknownColumnsFail;
            return this;
        }
        /**
         * Map of columns from header to columns in the table.
         * @param aliasToColumnMap the map of data column-name to table column-name
         * @return the builder
         */
        public Builder mapColumnNames(Map<String, String> aliasToColumnMap) {
            _aliasToColumnMap = aliasToColumnMap;
            return this;
        }
        /**
         * Map of column attributes.
         * @param columnMetadataMap the map of table column-name to column metadata
         * @return the builder
         */
        public Builder columnMetadataMap(Map<String, ColumnMetadata> columnMetadataMap) {
            _columnMetadataMap = columnMetadataMap;
            return this;
        }
        /**
         * Set the columns to process.
         * @param selectedColumns list of columns to process.
         * @return the builder
         */
        public Builder selectedColumns(List<String> selectedColumns) {
            _selectedColumns = selectedColumns;
            return this;
        }
        /**
         * Set the errors limit.
         * @param errors maximum numbers of errors before stopping.
         * @return the builder
         */
        public Builder errors(int errors) {
            _errors = errors;
            return this;
        }
        /**
         * Set the maximum errors limit.
         * @param errorsMax maximum limit on errors before stopping for all files.
         * @return the builder
         */
        public Builder errorsMax(int errorsMax) {
            _errorsMax = errorsMax;
            return this;
        }
        /**
         * Set the number of rows in a batch.  Larger is faster.
         * @param batchRows the number of rows per batch
         * @return the builder
         */
        public Builder batchRows(int batchRows) {
            _batchRows = batchRows;
            return this;
        }
        /**
         * Set the maximum batch rows size limit.
         * @param batchMax the maximum number of rows per batch
         * @return the builder
         */
        public Builder batchMax(int batchMax) {
            _batchMax = batchMax;
            return this;
        }
        /**
         * Set number of batches per commit.
         * @param batchesPerCommit the batchesPerCommit
         * @return the builder
         */
        public Builder batchesPerCommit(int batchesPerCommit) {
            _batchesPerCommit = batchesPerCommit;
            return this;
        }
        /**
         * Set the rows limit for import.
         * @param importRowLimit the import row limit
         * @return the builder
         */
        public Builder importRowLimit(int importRowLimit) {
            _importRowLimit = importRowLimit;
            return this;
        }

        /**
         * Set doCommit.
         * @param isDoCommit true to commit, false for no commit
         * @return the builder
         */
        public Builder doCommit(boolean isDoCommit) {
            // Maps the boolean onto DO_COMMIT, so true always selects COMMIT and never
            // COMMIT_ON_ERROR; use the enum overload for that.
            if (isDoCommit) {
                doCommit(DO_COMMIT.COMMIT);
            } else {
                doCommit(DO_COMMIT.NONE);
            }
            return this;
        }
        /**
         * Set Do Commit.
         * @param doCommit the doCommit option
         * @return the builder
         */
        public Builder doCommit(DO_COMMIT doCommit) {
            _doCommit = doCommit;
            return this;
        }

        /**
         * Set the response format:  raw and SQL .
         * @param  responseFormat the format of the response.
         * @return the builder
         */
        public Builder responseFormat(RESPONSE_FORMAT  responseFormat) {
            _responseFormat = responseFormat;
            return this;
        }
        /**
         * Set the character encoding for the response.
         * @param responseEncoding the encoding to use for the response (default to {@link #DEFAULT_ENCODING}.
         * @return the builder
         */
        public Builder responseEncoding(final String responseEncoding) {
            _responseEncoding = responseEncoding;
            return this;
        }
        /**
         * Set the locales for the response.
         * @param  responseLocales the locales to use for the response.
         * @return the builder
         */
        public Builder responseLocales(Iterable<Locale> responseLocales) {
            _responseLocales = responseLocales;
            return this;
        }

        /**
         * Set the locale for messages.
         * @param  locale the locale to use for the response.
         * @return the builder
         */
        public Builder locale(Locale locale) {
            _locale = locale;
            return this;
        }
        /**
         * Set the dataFormat.
         * @param dateFormat the format string for the Date datatype.
         * @return the builder
         */
        public Builder dateFormat(final String dateFormat) {
            _dateFormat = dateFormat;
            return this;
        }
        /**
         * Set the timestampFormat.
         * @param timestampFormat the format string for the Timestamp datatype.
         * @return the builder
         */
        public Builder timestampFormat(final String timestampFormat) {
            _timestampFormat = timestampFormat;
            return this;
        }
        /**
         * Set the timestampTZFormat.
         * @param timestampTZFormat the format string for the TimestampTZ datatype.
         * @return the builder
         */
        public Builder timestampTZFormat(final String timestampTZFormat) {
            _timestampTZFormat = timestampTZFormat;
            return this;
        }

        /**
         * Array of date formats to be identified while scanning.
         * @param dateFormats Array of date formats.
         * @return the builder
         */
        public Builder dateFormats(final String[]  dateFormats){
            _dateFormats = dateFormats;
            return this;
        }
        /**
         * Array of timestamp formats to be identified while scanning.
         * @param timestampFormats the Array of timestamp formats.
         * @return the builder
         */
        public Builder timestampFormats(final String[]  timestampFormats){
            _timestampFormats = timestampFormats;
            return this;
        }
        /**
         * Array of timestampTZ formats to be identified while scanning.
         * @param timestampTZFormats the Array of timestampTZ formats.
         * @return the builder
         */
        public Builder timestampTZFormats(final String[] timestampTZFormats){
            _timestampTZFormats = timestampTZFormats;
            return this;
        }

        /**
         * Specify the number of rows to read to detect columns.
         * @param scanRows the number of rows to read.
         * @return the builder
         */
        public Builder scanRows(int scanRows) {
            _scanRows = scanRows;
            return this;
        }
        /**
         * Specify ddlOption for including or creating table.
         * @param ddlOption the DDL generation options.
         * @return the builder
         */
        public Builder ddlOption(DDL_OPTION ddlOption) {
            _ddlOption = ddlOption;
            return this;
        }

        /**
         * Specify ddlColSize to generate.
         * @param ddlColSize the DDL column size.
         * @return the builder
         */
        public Builder ddlColSize(DDL_COL_SIZE ddlColSize) {
            _ddlColSize = ddlColSize;
            return this;
        }
        /**
         * Specify the PROCESS option
         * @param process the process option. See {@link PROCESS}.
         * @return the builder
         */
        public Builder process(PROCESS process) {
            _process = process;
            return this;
        }

        /**
         * Pass the Builder parms to the instance.
         * @return the instance
         */
        public LoadParmsAPI build() {
            return new LoadParmsAPI(this);
        }
    }

    private SERVICE_METHOD _serviceMethod;
    private CLEAN_NAMES _cleanNames;
    private DELETE_ROWS _deleteRows;
    private boolean _isUnknownColumnsFail;
    private Map<String, String> _aliasToColumnMap;
    private Map<String, ColumnMetadata> _columnMetadataMap;
    private List<String> _selectedColumns;
    private int _errors;
    private int _errorsMax;
    private int _batchRows;
    private int _batchesPerCommit;
    private int _importRowLimit;
    private DO_COMMIT _doCommit;
    private RESPONSE_FORMAT _responseFormat;
    private String _responseEncoding;
    private Iterable<Locale> _responseLocales;
    private Locale _locale;
    private String _dateFormat;
    private String _timestampFormat;
    private String _timestampTZFormat;
    private int _scanRows;
    private DDL_OPTION _ddlOption;
    private DDL_COL_SIZE _ddlColSize;
    private PROCESS _process;
    private String[] _dateFormats;
    private String[] _timestampFormats;
    private String[] _timestampTZFormats;

    /**
     * initialize the loadParms
     * @param builder the builder
     */
    public LoadParmsAPI(Builder builder) {
        _serviceMethod = builder._serviceMethod;
        // The method must already be registered in LoadServicesRegistry when the parms are built,
        // so an unregistered method fails here rather than at load start. A null method throws
        // NullPointerException on toString before this check.
        if (!LoadServicesRegistry.isServiceRegistered(_serviceMethod.toString())) {
            throw new IllegalArgumentException();
        }
        _cleanNames = builder._cleanNames;
        _deleteRows = builder._deleteRows;
        _isUnknownColumnsFail = builder._isUnknownColumnsFail;
        _aliasToColumnMap = builder._aliasToColumnMap;
        _columnMetadataMap = builder._columnMetadataMap;
        _selectedColumns = builder._selectedColumns;
        _errors = builder._errors;
        _errorsMax = builder._errorsMax;
        // A positive batchMax caps batchRows; UNLIMITED or zero leaves batchRows as given. With
        // batchRows 500 and batchMax 100 the batch is 100 rows; with batchRows 50 and batchMax 100
        // it stays 50.
        _batchRows = builder._batchMax > 0 && builder._batchRows > builder._batchMax ? builder._batchMax : builder._batchRows;
        _batchesPerCommit = builder._batchesPerCommit;
        _importRowLimit = builder._importRowLimit;
        _doCommit = builder._doCommit;
        _responseFormat = builder._responseFormat;
        _responseEncoding = builder._responseEncoding;
        _responseLocales = builder._responseLocales;
        _locale = builder._locale;
        // Format strings are never null after construction; an empty string means the default
        // globalization is used.
        _dateFormat = notNull(builder._dateFormat);
        _timestampFormat = notNull(builder._timestampFormat);
        _timestampTZFormat = notNull(builder._timestampTZFormat);
        _scanRows = builder._scanRows;
        _ddlOption = builder._ddlOption;
        _ddlColSize = builder._ddlColSize;
        _process = builder._process;
        _dateFormats = builder._dateFormats;
        _timestampFormats = builder._timestampFormats;
        _timestampTZFormats = builder._timestampTZFormats;

        // validate
        validateParm(PARMS.SERVICE_METHOD, _serviceMethod);
    }

    /**
     * Validate a parameter.
     * @param parm the parameter to validate
     * @param parmValue the value of the parameter
     */
    private void validateParm(Enum<PARMS> parm, Object parmValue) {
        // Null, and for strings also the empty string, are rejected; the enum name is the only
        // message text.
        if (parmValue == null || (parmValue instanceof String && ((String)parmValue).length()==0)) {
            throw new IllegalStateException(parm.toString() );
        }
    }
    /**
     * Resolves to a non null string.
     */
    private String notNull(String string) { // null converted to ""
        // Keeps the format getters free of null so callers can test for an empty string instead.
        return string != null ? string : "";
    }
    /** @return the loading method. See {@link SERVICE_METHOD} */
    public SERVICE_METHOD getMethod() {
        return _serviceMethod;
    }
    /** Get cleanNames.  See {@link CLEAN_NAMES} */
    public CLEAN_NAMES getCleanNames() {
        return _cleanNames;
    }

    /** Get deleteRows.  See {@link DELETE_ROWS} */
    public DELETE_ROWS getDeleteRows() {
        return _deleteRows;
    }
    /** @return the unknownColumnsFail flag */
    public boolean isUnknownColumnsFail() {
        return _isUnknownColumnsFail;
    }

    /** @return the aliasToColumnMap */
    public Map<String, String> getAliasToColumnMap() {
        return _aliasToColumnMap;
    }

    /** @return the columnMetadataMap */
    public Map<String, ColumnMetadata> getColumnMetadataMap() {
        return _columnMetadataMap;
    }

    /** @return the selectedColumns */
    public List<String> getSelectedColumns() {
        return _selectedColumns;
    }
    /** @return The limit on errors per file. */
    public int getErrors() {
        return _errors;
    }
    /** @return The limit on total errors. */
    public int getErrorsMax() {
        return _errorsMax;
    }

    /**
     * Returns true if the load should fail based on this limit some number of errors.
     * @return true if errors are limited.
     */
    public boolean isErrorsLimited() {
        // Any non-negative value in either limit counts as limited, so 0 means the first error
        // stops the load, while only negative values in both mean no limit.
        return _errors >= 0 || _errorsMax >= 0;
    }

    /**
     * Returns the limit for errors.
     * @return the limit on errors.  0 implies 1st error fails.  A negative limit is unlimited.
     */
    public int getErrorsLimit() {
        // An error limit of UNLIMITED never wins over a set one. With errors 50 and errorsMax 20
        // this returns 20; with errors 50 and errorsMax UNLIMITED it returns 50; with errors
        // UNLIMITED and errorsMax 20 it returns 20; with both UNLIMITED it returns UNLIMITED.
        return _errors != UNLIMITED && _errors < _errorsMax || _errorsMax == UNLIMITED ? _errors : _errorsMax;
    }

    /** @return the maximum row batch size. */
    public final int getBatchRows() {
        return _batchRows;
    }
    /** @return the number of batches per commit. */
    public int getBatchesPerCommit() {
        return _batchesPerCommit;
    }
    /** @return the import rows limit. */
    public int getImportRowLimit() {
        return _importRowLimit;
    }
    /** @return the rows DML actually commit at end */
    public boolean isDoCommit() {
        // Both COMMIT and COMMIT_ON_ERROR count as committing; only NONE does not.
        return doCommit() != DO_COMMIT.NONE;
    }
    /**
     * See {@link DO_COMMIT} for options for handing commits.
     * @return the DML actually commit at end
     */
    public DO_COMMIT doCommit() {
        return _doCommit;
    }
    /** @return the response format raw or SQL comment */
    public RESPONSE_FORMAT getResponseFormat() {
        return _responseFormat;
    }
    /** @return true if response format is RAW.  See {@link RESPONSE_FORMAT} */
    public boolean isResponseFormatRaw() {
        return _responseFormat == RESPONSE_FORMAT.RESPONSE_RAW;
    }
    /** @return true if response format is SQL.  See {@link RESPONSE_FORMAT} */
    public boolean isResponseFormatSql() {
        return _responseFormat == RESPONSE_FORMAT.RESPONSE_SQL;
    }
    /** @return the response encoding for each row */
    public String getResponseEncoding() {
        return _responseEncoding;
    }
    /** @return the response locales */
    public Iterable<Locale> getResponseLocales() {
        return _responseLocales;
    }
    /** @return the locale */
    public Locale getLocale() {
        return _locale;
    }
    /** @return the date format or empty */
    public String getDataFormat() {
        return _dateFormat;
    }
    /** @return the timestamp format or empty */
    public String getTimestampFormat() {
        return _timestampFormat;
    }
    /** @return the timestamp TZ format or empty */
    public String getTimestampTZFormat() {
        return _timestampTZFormat;
    }
    /** @return the date formats or null */
    public String[] getDateFormats() {
        return _dateFormats;
    }
    /** @return the timestamp formats or null */
    public String[] getTimestampFormats() {
        return _timestampFormats;
    }
    /** @return the timestamp TZ formats or null */
    public String[] getTimestampTZFormats() {
        return _timestampTZFormats;
    }

    /** @return the number of rows to scan. */
    public int getScanRows() {
        return _scanRows;
    }
    /** @return the ddlOption.  See {@link DDL_OPTION} */
    public DDL_OPTION getDdlOption() {
        return _ddlOption;
    }
    /** @return the ddlColSize.  See {@link DDL_COL_SIZE} */
    public DDL_COL_SIZE getDdlColSize() {
        return _ddlColSize;
    }
    /** @return the process.  See {@link PROCESS} */
    public PROCESS getProcess() {
        return _process;
    }
}
