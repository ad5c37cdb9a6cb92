package oracle.dbtools.data.loadservice;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.sql.BatchUpdateException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.data.model.Column;
import oracle.dbtools.data.model.DataType;
import oracle.dbtools.data.model.LoadField;
import oracle.dbtools.data.model.LoadFile;
import oracle.dbtools.data.model.Table;
import oracle.dbtools.data.readservice.DataFormatException;
import oracle.dbtools.data.readservice.ReadParmsAPI;
import oracle.dbtools.data.readservice.ReadService;
import oracle.dbtools.data.readservice.ReadServiceDelimited;
import oracle.dbtools.db.DBUtil;

/**
 * Base of the load methods (JDBC batch, script). {@link #start} takes the connection, target,
 * data and parameters; {@link #scan()} reads the first rows to work out column types and date
 * formats (and writes or runs the CREATE TABLE when asked); {@link #load(InputStream, boolean)}
 * runs the subclass's {@link #doLoad()}; {@link #finish()} reports the totals.
 */
public abstract class LoadService {
    private static final Logger LOGGER = Logger.getLogger(LoadService.class.getName());
    private static final String NL = "\n"; //$NON-NLS-1$

    private Connection _conn;
    private String _schemaName;
    private String _tableName;
    private InputStream _input;
    private Writer _response;
    private Writer _script;
    private LoadParmsAPI _loadParms;
    private ReadParmsAPI _readParms;
    /**
     * The class logger, unless start is given one.
     */
    private Logger _logger = LOGGER;
    private LoadServiceProgress _monitor;

    private ReadService _reader;
    private Table _table;
    private LoadFile _scanLoadFile;
    private boolean _scanned;

    /**
     * volatile so that a cancel set on another thread is seen by the running load.
     */
    private volatile boolean _cancelled;
    private ExitCode _exitCode = ExitCode.EXIT_SUCCESS;
    private long _rowsProcessed;
    private long _rowsError;
    /**
     * -1 means nothing was committed; finish then reports that none were.
     */
    private long _lastCommittedRow = -1;
    /** The rows processed when a commit last went through, or -1. */
    private long _rowsCommitted = -1;
    private long _startTime;

    /** The name of the method, as {@link LoadParmsAPI.SERVICE_METHOD} spells it. */
    public abstract String getType();

    /** Reads the data with {@link #getReader()} and loads it into {@link #getTable()}. */
    protected abstract void doLoad();

    public void setMonitor(LoadServiceProgress monitor) {
        _monitor = monitor;
    }

    // ----------------------------------------------------------------- life cycle

    /**
     * Takes everything the load needs and opens the reader; looks the table up.
     *
     * @return EXIT_SEVERE when the load cannot be started
     */
    public ExitCode start(Connection conn, String schemaName, String tableName, InputStream input,
            OutputStream response, OutputStream scriptOutput, LoadParmsAPI loadParms, ReadParmsAPI readParms,
            Logger logger) {
        _conn = conn;
        // A blank schema becomes null, so the lookup is not narrowed to one schema and the DDL
        // names no schema.
        _schemaName = schemaName == null || schemaName.trim().isEmpty() ? null
                : ColumnIdentifier.of(schemaName.trim()).effectiveDatabaseName();
        _tableName = tableName == null ? null : ColumnIdentifier.of(tableName.trim()).effectiveDatabaseName();
        _input = input;
        // The parameters must be set before the writers are made, since those take the response
        // encoding from them.
        _loadParms = loadParms;
        _readParms = readParms;
        if (logger != null) {
            _logger = logger;
        }
        _startTime = System.currentTimeMillis();
        _response = writer(response);
        _script = writer(scriptOutput);
        // Without a connection no reader is opened, and scan and load then return at once.
        if (_conn == null) {
            responseErrorQuietly(translate(LoadResources.CONNECTION_ERR));
            setExitCodeHighest(ExitCode.EXIT_SEVERE);
            return _exitCode;
        }
        try {
            // Also catches the IllegalStateException createReader throws when the builder yields
            // no reader.
            _reader = createReader(input);
        } catch (RuntimeException e) {
            responseErrorQuietly(translate(LoadResources.READER_START_ERR, e.getMessage()));
            setExitCodeHighest(ExitCode.EXIT_SEVERE);
            return _exitCode;
        }
        try {
            // A missing table is not an error here (the scan may create it); only a dictionary
            // failure is severe.
            _table = readTable();
        } catch (SQLException e) {
            responseErrorQuietly(translate(LoadResources.CONNECTION_ERR2, e.getMessage()));
            setExitCodeHighest(ExitCode.EXIT_SEVERE);
        }
        return _exitCode;
    }

    private Writer writer(OutputStream out) {
        if (out == null) {
            return null;
        }
        String enc = _loadParms != null ? _loadParms.getResponseEncoding() : null;
        try {
            // No encoding given means UTF-8. An unknown encoding name also falls back to UTF-8
            // rather than failing the load.
            return new OutputStreamWriter(out, enc == null || enc.isEmpty() ? "UTF-8" : enc); //$NON-NLS-1$
        } catch (UnsupportedEncodingException e) {
            return new OutputStreamWriter(out, StandardCharsets.UTF_8);
        }
    }

    private ReadService createReader(InputStream input) {
        // Without a builder from the read parameters, the data is read as delimited text.
        ReadService.Builder builder = _readParms != null ? _readParms.getReadServiceBuilder() : null;
        if (builder == null) {
            builder = ReadServiceDelimited.builder();
        }
        // the caller owns the stream and closes it (after the scan and after the load), so the
        // reader's close leaves it open: a second close fails the cloud stream's MD5 check
        ReadService reader = builder.inputStream(input == null ? null : new FilterInputStream(input) {
            @Override
            public void close() {
            }
        }).parms(_readParms)
                .responseLocales(_loadParms != null ? _loadParms.getResponseLocales() : null).build();
        if (reader == null) {
            // The message names the service type that could not be built.
            throw new IllegalStateException(String.valueOf(_readParms == null ? null : _readParms.getServiceType()));
        }
        return reader;
    }

    /** The target table's columns from the dictionary, or null when the table does not exist. */
    private Table readTable() throws SQLException {
        DatabaseMetaData md = _conn.getMetaData();
        String schema = _schemaName;
        Table table = null;
        // getColumns takes a pattern, so the name goes through likeLiteral with the driver's
        // escape string.
        String pattern = DBUtil.likeLiteral(_tableName, md.getSearchStringEscape());
        try (ResultSet rs = md.getColumns(null, schema, pattern, null)) {
            while (rs.next()) {
                // With no schema the first schema returned wins, and columns of the same name from
                // other schemas are skipped.
                if (schema == null && table != null && !String.valueOf(rs.getString("TABLE_SCHEM")).equals(table.getSchemaName())) { //$NON-NLS-1$
                    continue; // same name in another schema
                }
                if (table == null) {
                    // The table keeps the name as given; the schema comes from the dictionary.
                    table = new Table(rs.getString("TABLE_SCHEM"), _tableName); //$NON-NLS-1$
                }
                Column c = new Column();
                c.setName(rs.getString("COLUMN_NAME")); //$NON-NLS-1$
                c.setType(typeName(rs.getString("TYPE_NAME"), rs.getInt("DATA_TYPE"), rs.getInt("DECIMAL_DIGITS"))); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                c.setPrecision(rs.getInt("COLUMN_SIZE")); //$NON-NLS-1$
                c.setScale(rs.getInt("DECIMAL_DIGITS")); //$NON-NLS-1$
                // Unknown nullability counts as nullable.
                c.setNullable(rs.getInt("NULLABLE") != DatabaseMetaData.columnNoNulls); //$NON-NLS-1$
                String auto = null;
                // Drivers that lack this column throw; the column then counts as no identity.
                try {
                    auto = rs.getString("IS_AUTOINCREMENT"); //$NON-NLS-1$
                } catch (SQLException e) {
                    // not reported by the driver
                }
                c.setIdentity("YES".equalsIgnoreCase(auto)); //$NON-NLS-1$
                table.addColumn(c);
            }
        }
        // Null when getColumns returned no rows.
        return table;
    }

    /** The Oracle type family name for a dictionary type. */
    private static String typeName(String name, int jdbcType, int fractionDigits) {
        String n = name == null ? "" : name.toUpperCase(Locale.US); //$NON-NLS-1$
        // LOCAL is tested before ZONE because "WITH LOCAL TIME ZONE" contains both.
        if (n.startsWith("TIMESTAMP") && n.contains("LOCAL")) { //$NON-NLS-1$ //$NON-NLS-2$
            return DataType.TIMESTAMPLTZ.toString();
        }
        if (n.startsWith("TIMESTAMP") && n.contains("ZONE")) { //$NON-NLS-1$ //$NON-NLS-2$
            return DataType.TIMESTAMPTZ.toString();
        }
        if (n.startsWith("TIMESTAMP")) { //$NON-NLS-1$
            // A timestamp without fractional digits, e.g. TIMESTAMP(0), is treated as DATE.
            return fractionDigits == 0 ? DataType.DATE.toString() : DataType.TIMESTAMP.toString();
        }
        switch (jdbcType) {
            case Types.DATE:
                return DataType.DATE.toString();
            case Types.TIMESTAMP:
                // a timestamp without fractional seconds is a DATE (drivers report DATE so)
                return "DATE".equals(n) || fractionDigits == 0 ? DataType.DATE.toString() : DataType.TIMESTAMP.toString(); //$NON-NLS-1$
            case Types.TIMESTAMP_WITH_TIMEZONE:
                return DataType.TIMESTAMPTZ.toString();
            case Types.NUMERIC:
            case Types.DECIMAL:
            case Types.INTEGER:
            case Types.BIGINT:
            case Types.SMALLINT:
            case Types.TINYINT:
                // INTEGER, SMALLINT, DECIMAL and the like become NUMBER. Other names, such as
                // NUMBER itself, are kept.
                return n.isEmpty() || n.contains("INT") || n.equals("DECIMAL") || n.equals("NUMERIC") ? DataType.NUMBER.toString() : n; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            case Types.CHAR:
                return DataType.CHAR.toString();
            case Types.NCHAR:
                return DataType.NCHAR.toString();
            case Types.NVARCHAR:
                return DataType.NVARCHAR2.toString();
            case Types.VARCHAR:
                // VARCHAR and CHARACTER VARYING become VARCHAR2; other names are kept.
                return n.startsWith("VARCHAR") || n.startsWith("CHARACTER") ? DataType.VARCHAR2.toString() : n; //$NON-NLS-1$ //$NON-NLS-2$
            default:
                return n;
        }
    }

    /**
     * Reads the first rows (SET LOAD SCAN_ROWS) to work out each field's type, size and date
     * format; writes or runs the CREATE TABLE when the DDL option asks for it. The data read is
     * consumed: {@link #checkScanned()} then says the input must be opened again for the load.
     */
    public ExitCode scan() {
        // After a failed start the scan does nothing.
        if (_exitCode == ExitCode.EXIT_SEVERE || _reader == null) {
            return ExitCode.EXIT_SEVERE;
        }
        LoadParmsAPI.DDL_OPTION ddl = _loadParms.getDdlOption();
        int scanRows = _loadParms.getScanRows();
        // A scan is needed when the table is missing or DDL is to be shown or created. Otherwise
        // it runs only when SCAN_ROWS is not 0, and with 0 _scanned stays false, so the load reads
        // the first stream.
        boolean needed = _table == null || ddl != LoadParmsAPI.DDL_OPTION.NONE;
        if (!needed && scanRows == 0) {
            return _exitCode;
        }
        try {
            _reader.start();
            String[] names = _reader.getColumnNames();
            // A missing header only matters when the columns have to be worked out from it.
            if (names == null || names.length == 0) {
                if (_table == null || ddl != LoadParmsAPI.DDL_OPTION.NONE) {
                    throw new DataLoadException(translate(_readParms.isHeader() ? LoadResources.HEADER_NOT_FOUND
                            : LoadResources.HEADER_REQUIRED), ExitCode.EXIT_SEVERE);
                }
                return _exitCode;
            }
            List<Object[]> rows = new ArrayList<>();
            // A SCAN_ROWS of 0 or less falls back to the default row count.
            int limit = scanRows > 0 ? scanRows : LoadParmsAPI.DEFAULT_SCAN_ROWS;
            while (rows.size() < limit && _reader.hasMoreRows()) {
                try {
                    Object[] row = _reader.readline();
                    if (row != null) {
                        rows.add(row);
                    }
                } catch (DataFormatException e) {
                    // A row with a format error still informs the types when its columns were
                    // recovered.
                    if (e.getColumns() != null) {
                        rows.add(e.getColumns());
                    }
                }
            }
            // Set once rows were read, so checkScanned is true even if a later step fails.
            _scanned = true;
            _scanLoadFile = new LoadFile();
            // Shared by all columns, so a repeated name is seen against every earlier one.
            List<String> uniqueIds = new ArrayList<>();
            ColumnDefinitionDetective detective = new ColumnDefinitionDetective(_loadParms.getLocale(), null);
            // Formats from the parameters replace the default masks rather than adding to them.
            detective.setMasks(masks(_loadParms.getDateFormats(), ColumnDefinitionDetective.DATE_MASKS),
                    masks(_loadParms.getTimestampFormats(), ColumnDefinitionDetective.TIMESTAMP_MASKS),
                    masks(_loadParms.getTimestampTZFormats(), ColumnDefinitionDetective.TIMESTAMPTZ_MASKS));
            for (int i = 0; i < names.length; i++) {
                LoadField field = new LoadField(names[i]);
                Column col = field.getColumn();
                // The alias mapping is applied before cleaning. The source name and position are
                // kept to match the data.
                col.setName(getCleanName(getColumnName(names[i]), uniqueIds));
                col.setSourceColumnName(names[i]);
                col.setSourceColID(i);
                // Every scanned column starts out nullable; only metadata can change that.
                col.setNullable(true);
                detective.detect(rows, field, false);
                // Size rounding runs before the metadata, so a precision given in the metadata
                // wins.
                applyColSize(col);
                // Metadata is matched by the cleaned name.
                ColumnMetadata meta = columnMetadata(col.getName());
                if (meta != null) {
                    applyMetadata(col, meta);
                }
                _scanLoadFile.addField(field);
            }
            if (ddl != LoadParmsAPI.DDL_OPTION.NONE) {
                List<Column> cols = new ArrayList<>();
                for (LoadField f : _scanLoadFile.getFields()) {
                    Column c = new Column();
                    c.refreshData(f.getColumn());
                    // The DDL uses the database spelling of each name and only the selected
                    // columns.
                    c.setName(ColumnIdentifier.of(f.getColumn().getName()).effectiveDatabaseName());
                    if (loadColumn(c.getName())) {
                        cols.add(c);
                    }
                }
                LoadSql sql = new LoadSql(_schemaName, _tableName, _loadParms.getLocale());
                sql.useQuotedNames(true);
                handleGeneratedDdl(sql.getCreateTableStatement(cols.toArray(new Column[0])));
            }
            // A missing table stops a LOAD unless CREATE was to make it, or the method is SCRIPT,
            // which only writes statements.
            if (_table == null && _loadParms.getProcess() == LoadParmsAPI.PROCESS.LOAD
                    && ddl != LoadParmsAPI.DDL_OPTION.CREATE && !LoadServiceScript.SERVICE_TYPE.equals(getType())) {
                throw new DataLoadException(translate(LoadResources.TABLE_NOT_EXIST, qualifiedName()), ExitCode.EXIT_SEVERE);
            }
        } catch (DataLoadException e) {
            // The exception carries its own exit code.
            responseErrorQuietly(e.getMessage());
            setExitCodeHighest(e.getExitCode());
        } catch (DataFormatException | RuntimeException e) {
            responseErrorQuietly(translate(LoadResources.SCAN_ERR, e.getMessage()));
            setExitCodeHighest(ExitCode.EXIT_SEVERE);
        }
        return _exitCode;
    }

    private static String[] masks(String[] given, String[] defaults) {
        return given != null && given.length > 0 ? given : defaults;
    }

    private void applyColSize(Column col) {
        LoadParmsAPI.DDL_COL_SIZE size = _loadParms.getDdlColSize();
        if (size == LoadParmsAPI.DDL_COL_SIZE.ROUNDED) {
            col.setPrecision(ColumnDefinitionDetective.getRoundedPrecision(col.getPrecision(), col.getType()));
        } else if (size == LoadParmsAPI.DDL_COL_SIZE.MAX) {
            col.setPrecision(ColumnDefinitionDetective.getMaxPrecision(col.getPrecision(), col.getType()));
        }
    }

    private static void applyMetadata(Column col, ColumnMetadata meta) {
        if (meta.dataType() != null && !meta.dataType().isEmpty()) {
            col.setType(meta.dataType().toUpperCase(Locale.US));
        }
        if (meta.precision() != null) {
            col.setPrecision(meta.precision());
        }
        if (meta.scale() != null) {
            col.setScale(meta.scale());
        }
        if (meta.nullable() != null) {
            col.setNullable(meta.nullable());
        }
        if (meta.defaultValue() != null) {
            col.setDefault(meta.defaultValue());
        }
        if (meta.format() != null && !meta.format().isEmpty()) {
            col.setFormat(meta.format());
        }
        if (meta.identity() != null) {
            col.setIdentity(meta.identity());
        }
    }

    /**
     * What to do with the CREATE TABLE a scan produced: with DDL option SHOW it is written to the
     * response; with CREATE it is run and the new table is used for the load.
     */
    protected void handleGeneratedDdl(String ddl) {
        // Any other option writes and runs nothing.
        LoadParmsAPI.DDL_OPTION option = _loadParms.getDdlOption();
        if (option == LoadParmsAPI.DDL_OPTION.SHOW) {
            try {
                // The terminator makes the shown DDL runnable as a script.
                responseWrite(ddl + ";"); //$NON-NLS-1$
            } catch (IOException e) {
                _logger.log(Level.WARNING, e.getMessage(), e);
            }
        } else if (option == LoadParmsAPI.DDL_OPTION.CREATE) {
            // With the table already there, CREATE only reports it. The exit code is unchanged,
            // and the load goes into the existing table.
            if (_table != null) {
                responseErrorQuietly(translate(LoadResources.TABLE_EXIST, qualifiedName()));
                return;
            }
            try (Statement s = _conn.createStatement()) {
                s.execute(ddl);
                // Re-read so the load sees the new table's columns as the dictionary has them. A
                // table that cannot then be found counts as a failed create.
                _table = readTable();
                if (_table == null) {
                    throw new SQLException(translate(LoadResources.TABLE_NOT_EXIST, qualifiedName()));
                }
            } catch (SQLException e) {
                responseErrorQuietly(translate(LoadResources.CREATE_TABLE_ERR, qualifiedName(), e.getMessage()));
                setExitCodeHighest(ExitCode.EXIT_SEVERE);
            }
        }
    }

    private String qualifiedName() {
        return _schemaName == null ? _tableName : _schemaName + "." + _tableName; //$NON-NLS-1$
    }

    /** True when the scan read (and so used up) the input given to {@link #start}. */
    public boolean checkScanned() {
        return _scanned;
    }

    /** Loads from the input given to {@link #start} (as far as it has not been read). */
    public ExitCode load() {
        return load(null, false);
    }

    /**
     * Loads the data.
     *
     * @param inputStream a new input (after a scan used up the first one), or null
     * @param isScanned   true when {@code inputStream} is the reopened data after a scan
     */
    public ExitCode load(InputStream inputStream, boolean isScanned) {
        if (_exitCode == ExitCode.EXIT_SEVERE) {
            return _exitCode;
        }
        if (_loadParms.getProcess() != LoadParmsAPI.PROCESS.LOAD) {
            return _exitCode;
        }
        // A reader is made only for a stream marked as reopened or for a different stream. Passing
        // the same stream unmarked keeps the reader where the scan left it.
        if (inputStream != null && (isScanned || inputStream != _input)) {
            if (_reader != null) {
                // This close leaves the caller's stream open (see createReader).
                _reader.close();
            }
            _input = inputStream;
            _reader = createReader(inputStream);
        }
        if (_table == null) {
            responseErrorQuietly(translate(LoadResources.TABLE_NOT_EXIST, qualifiedName()));
            setExitCodeHighest(ExitCode.EXIT_SEVERE);
            return _exitCode;
        }
        // Reset so an earlier cancel does not stop this load.
        _cancelled = false;
        doLoad();
        // The final commit runs only for a load that was not cancelled. SCRIPT never commits; it
        // only writes statements.
        if (!_cancelled && _loadParms.isDoCommit() && !LoadServiceScript.SERVICE_TYPE.equals(getType())) {
            if (!commitConn()) {
                // the rows after the last commit that went through are not committed
                _lastCommittedRow = _rowsCommitted;
            } else if (_rowsProcessed > 0) {
                // An empty load leaves the last committed row as it was.
                _lastCommittedRow = _rowsProcessed;
            }
        } else if (_cancelled && _loadParms.doCommit() != LoadParmsAPI.DO_COMMIT.COMMIT_ON_ERROR
                && !LoadServiceScript.SERVICE_TYPE.equals(getType())) {
            try {
                // Nothing is left to roll back in autocommit mode.
                if (!_conn.getAutoCommit()) {
                    _conn.rollback();
                }
            } catch (SQLException e) {
                _logger.log(Level.WARNING, e.getMessage(), e);
            }
        }
        return _exitCode;
    }

    /** Closes the reader and writes the totals and the outcome to the response. */
    public ExitCode finish() {
        if (_reader != null) {
            _reader.close();
        }
        try {
            // Row totals are reported only for LOAD; the outcome line always is.
            if (_loadParms != null && _loadParms.getProcess() == LoadParmsAPI.PROCESS.LOAD) {
                responseInfo(translate(LoadResources.STAT_ROWS_PROCESSED, _rowsProcessed));
                responseInfo(translate(LoadResources.STAT_ROWS_ERROR, _rowsError));
                responseInfo(_lastCommittedRow >= 0 ? translate(LoadResources.STAT_LAST_COMMITTED, _lastCommittedRow)
                        : translate(LoadResources.STAT_NONE_COMMITTED));
            }
            responseInfo(_exitCode.getMessage());
        } catch (IOException e) {
            _logger.log(Level.WARNING, e.getMessage(), e);
        }
        // Flushed, not closed: the streams belong to the caller.
        flush(_response);
        flush(_script);
        return _exitCode;
    }

    private static void flush(Writer w) {
        if (w != null) {
            try {
                w.flush();
            } catch (IOException e) {
                // nothing more to do
            }
        }
    }

    // ----------------------------------------------------------------- for the load methods

    protected Logger getLogger() {
        return _logger;
    }

    protected Connection getConnection() {
        return _conn;
    }

    /** The target schema as the dictionary spells it, or null for the current schema. */
    protected String getSchemaName() {
        return _schemaName;
    }

    /** The target table as the dictionary spells it. */
    protected String getTableName() {
        return _tableName;
    }

    protected LoadParmsAPI getLoadParms() {
        return _loadParms;
    }

    protected ReadParmsAPI getReaderParms() {
        return _readParms;
    }

    protected ReadService getReader() {
        return _reader;
    }

    protected Table getTable() {
        return _table;
    }

    protected void setTable(Table table) {
        _table = table;
    }

    /** The fields found by {@link #scan()}, or null when there was no scan. */
    protected LoadFile getScanLoadFile() {
        return _scanLoadFile;
    }

    /** True when the formats found by the scan are used rather than the load parameters'. */
    protected boolean useScannedModel() {
        return _scanned && _scanLoadFile != null;
    }

    private String scannedFormat(String type, String fallback) {
        if (_scanLoadFile != null) {
            for (LoadField f : _scanLoadFile.getFields()) {
                Column c = f.getColumn();
                // The first scanned field of the type that has a format decides for every column
                // of that type.
                if (type.equals(c.getType()) && c.getFormat() != null && !c.getFormat().isEmpty()) {
                    return c.getFormat();
                }
            }
        }
        return fallback;
    }

    protected String getScannedDateFormat() {
        return scannedFormat(DataType.DATE.toString(), _loadParms.getDataFormat());
    }

    protected String getScannedTimestampFormat() {
        return scannedFormat(DataType.TIMESTAMP.toString(), _loadParms.getTimestampFormat());
    }

    protected String getScannedTimestampTZFormat() {
        return scannedFormat(DataType.TIMESTAMPTZ.toString(), _loadParms.getTimestampTZFormat());
    }

    /** The format a table column is read with: its metadata's, the scan's, or the parameters'. */
    protected void initializeLoadColumnFormat(Column column) {
        // The format comes from the column's metadata first, then from the scanned field of the
        // same name, then the type-wide scanned or parameter format.
        ColumnMetadata meta = columnMetadata(column.getName());
        if (meta != null && meta.format() != null && !meta.format().isEmpty()) {
            column.setFormat(meta.format());
            return;
        }
        String type = column.getType();
        if (useScannedModel()) {
            for (LoadField f : _scanLoadFile.getFields()) {
                Column sc = f.getColumn();
                // Scanned names are compared in their database spelling. Only date and timestamp
                // columns take a scanned field's format.
                if (sc.getFormat() != null && !sc.getFormat().isEmpty() && sc.getName() != null
                        && ColumnIdentifier.of(sc.getName()).effectiveDatabaseName().equals(column.getName())
                        && type != null && (type.startsWith("DATE") || type.startsWith("TIMESTAMP"))) { //$NON-NLS-1$ //$NON-NLS-2$
                    column.setFormat(sc.getFormat());
                    return;
                }
            }
        }
        if (DataType.DATE.toString().equals(type)) {
            column.setFormat(useScannedModel() ? getScannedDateFormat() : _loadParms.getDataFormat());
        } else if (DataType.TIMESTAMP.toString().equals(type)) {
            column.setFormat(useScannedModel() ? getScannedTimestampFormat() : _loadParms.getTimestampFormat());
        } else if (DataType.TIMESTAMPTZ.toString().equals(type) || DataType.TIMESTAMPLTZ.toString().equals(type)) {
            column.setFormat(useScannedModel() ? getScannedTimestampTZFormat() : _loadParms.getTimestampTZFormat());
        }
    }

    /** The metadata given for a column (matched as {@link ColumnIdentifier} does), or null. */
    protected ColumnMetadata columnMetadata(String columnName) {
        Map<String, ColumnMetadata> map = _loadParms.getColumnMetadataMap();
        if (map == null || columnName == null) {
            return null;
        }
        for (Map.Entry<String, ColumnMetadata> e : map.entrySet()) {
            // The first matching entry wins, so with several matches the map's order decides.
            if (ColumnIdentifier.of(e.getKey()).matches(columnName)) {
                return e.getValue();
            }
        }
        return null;
    }

    /** The column a data field goes to: the mapped name (MAP_COLUMN_NAMES) or the field's own. */
    protected String getColumnName(String sourceName) {
        Map<String, String> aliases = _loadParms.getAliasToColumnMap();
        if (aliases != null && sourceName != null) {
            for (Map.Entry<String, String> e : aliases.entrySet()) {
                // Alias keys match the trimmed source name, ignoring case.
                if (e.getKey().equalsIgnoreCase(sourceName.trim())) {
                    return e.getValue();
                }
            }
        }
        return sourceName;
    }

    /**
     * The name cleaned as CLEAN_NAMES says: OFF keeps it, QUOTE* keeps its case in double quotes,
     * TRANSFORM* turns it into a plain upper-case identifier (letters, digits, _, $, #; starting
     * with a letter), UNIQUE also numbers repeated names. {@code uniqueIds} holds the names given
     * so far.
     */
    protected String getCleanName(String name, List<String> uniqueIds) {
        String n = name == null ? "" : name.trim(); //$NON-NLS-1$
        // No setting means TRANSFORM.
        LoadParmsAPI.CLEAN_NAMES mode = _loadParms.getCleanNames() != null ? _loadParms.getCleanNames()
                : LoadParmsAPI.CLEAN_NAMES.TRANSFORM;
        // 128 by default; the 30 variants lower it.
        int max = 128;
        String result;
        switch (mode) {
            case OFF:
                result = n;
                break;
            case QUOTE30:
                max = 30;
                // fall through
            case QUOTE:
            case QUOTE128:
                // Existing quotes are stripped and put back. Only the inner text is cut to max, so
                // the result can be max + 2 characters long.
                String q = ColumnIdentifier.of(n).unquotedName();
                result = '"' + (q.length() > max ? q.substring(0, max) : q) + '"';
                break;
            case TRANSFORM30:
                max = 30;
                // fall through
            default:
                // A name already in double quotes passes through TRANSFORM unchanged.
                if (ColumnIdentifier.of(n).isQuoted()) {
                    result = n;
                    break;
                }
                StringBuilder sb = new StringBuilder();
                for (char c : n.toUpperCase(Locale.US).toCharArray()) {
                    // "order date" becomes "ORDER_DATE". Non-ASCII letters and digits are kept.
                    sb.append(Character.isLetterOrDigit(c) || c == '_' || c == '$' || c == '#' ? c : '_');
                }
                // An empty name becomes "X", and "1st" becomes "X1ST".
                if (sb.length() == 0 || !Character.isLetter(sb.charAt(0))) {
                    sb.insert(0, 'X');
                }
                // Cut after the X is added.
                result = sb.length() > max ? sb.substring(0, max) : sb.toString();
                break;
        }
        if (uniqueIds != null) {
            String base = result;
            String candidate = result;
            // Numbering starts at _2: a second NAME becomes NAME_2. For a quoted name the suffix
            // goes inside the quotes, so "A" becomes "A_2".
            for (int i = 2; containsIgnoreCase(uniqueIds, candidate); i++) {
                String suffix = "_" + i; //$NON-NLS-1$
                candidate = base.endsWith("\"") ? base.substring(0, base.length() - 1) + suffix + "\"" : base + suffix; //$NON-NLS-1$ //$NON-NLS-2$
            }
            // Only UNIQUE and the TRANSFORM modes take the numbered name; OFF and QUOTE keep the
            // repeat.
            if (mode == LoadParmsAPI.CLEAN_NAMES.UNIQUE || mode == LoadParmsAPI.CLEAN_NAMES.TRANSFORM
                    || mode == LoadParmsAPI.CLEAN_NAMES.TRANSFORM30 || mode == LoadParmsAPI.CLEAN_NAMES.TRANSFORM128) {
                result = candidate;
            }
            // Recorded even when repeated, so later names are checked against it.
            uniqueIds.add(result);
        }
        return result;
    }

    private static boolean containsIgnoreCase(List<String> list, String s) {
        for (String e : list) {
            if (e.equalsIgnoreCase(s)) {
                return true;
            }
        }
        return false;
    }

    /** True when the column is to be loaded (all are, unless columns were selected). */
    protected boolean loadColumn(String columnName) {
        List<String> selected = _loadParms.getSelectedColumns();
        // No selection means every column is loaded.
        if (selected == null || selected.isEmpty()) {
            return true;
        }
        for (String s : selected) {
            if (ColumnIdentifier.of(s).matches(columnName)) {
                return true;
            }
        }
        return false;
    }

    /** False once the load was cancelled or has more failed rows than ERRORS allows. */
    protected boolean checkCanProceed() {
        if (_cancelled) {
            return false;
        }
        if (_loadParms.isErrorsLimited()) {
            int limit = _loadParms.getErrorsLimit();
            // A failed row count equal to the limit still proceeds. ERRORS 0 stops at the first
            // failed row, and a negative limit never stops.
            if (limit >= 0 && _rowsError > limit) {
                return false;
            }
        }
        return true;
    }

    protected boolean isCancelled() {
        return _cancelled;
    }

    /** Stops the load after the current row. */
    protected void signalCancel() {
        _cancelled = true;
    }

    /** True once IMPORT_ROW_LIMIT rows were processed. */
    protected boolean importLimitReached() {
        int limit = _loadParms.getImportRowLimit();
        // A limit of 0 or less means no limit.
        return limit > 0 && _rowsProcessed >= limit;
    }

    protected void addRowsProcessed() {
        _rowsProcessed++;
    }

    protected void addRowsError() {
        _rowsError++;
    }

    public long getRowsProcessed() {
        return _rowsProcessed;
    }

    public long getRowsError() {
        return _rowsError;
    }

    protected void lastCommittedRow(long row) {
        _lastCommittedRow = row;
    }

    /**
     * Commits, unless the connection commits by itself or COMMIT is off.
     *
     * @return false when the commit failed
     */
    protected boolean commitConn() {
        try {
            // In autocommit mode this returns true without moving _rowsCommitted.
            if (_loadParms.isDoCommit() && !_conn.getAutoCommit()) {
                _conn.commit();
                _rowsCommitted = _rowsProcessed;
            }
        } catch (SQLException e) {
            _logger.log(Level.WARNING, e.getMessage(), e);
            // A failed commit is always severe.
            setExitCodeHighest(ExitCode.EXIT_SEVERE);
            return false;
        }
        return true;
    }

    protected void updateBatch(long fromRow, long toRow) {
        if (_monitor != null) {
            _monitor.updateBatch(fromRow, toRow);
        }
    }

    protected void updateRowErrorDetails(long batchRow, long rowNumber, String insertCommand) {
        if (_monitor != null) {
            _monitor.updateRowErrorDetails(batchRow, rowNumber, insertCommand);
        }
    }

    protected void updateBatchException(long batchRow, BatchUpdateException e) {
        if (_monitor != null) {
            _monitor.updateBatchException(batchRow, e);
        }
    }

    /** Keeps the worse of the current and the given outcome. */
    protected void setExitCodeHighest(ExitCode code) {
        // Null is ignored and the code never gets better.
        if (code != null && code.isWorseThan(_exitCode)) {
            _exitCode = code;
        }
    }

    public ExitCode getExitCode() {
        return _exitCode;
    }

    /** One line to the response. */
    protected void responseWrite(String line) throws IOException {
        if (_response != null) {
            _response.write(line == null ? "" : line); //$NON-NLS-1$
            _response.write(NL);
            // Flushed for each line, so progress shows while the load runs.
            _response.flush();
        }
    }

    private void responseInfo(String line) throws IOException {
        // "--" keeps a SQL-format response runnable as SQL; otherwise lines start with "#".
        responseWrite((_loadParms != null && _loadParms.isResponseFormatSql() ? "--" : "#") //$NON-NLS-1$ //$NON-NLS-2$
                + translate(LoadResources.INFO) + " " + line); //$NON-NLS-1$
    }

    /** Error lines to the response, marked as comments of its format. */
    protected void responseErrorMsg(String[] lines) throws IOException {
        String prefix = (_loadParms != null && _loadParms.isResponseFormatSql() ? "--" : "#") //$NON-NLS-1$ //$NON-NLS-2$
                + translate(LoadResources.ERROR) + " "; //$NON-NLS-1$
        for (String line : lines) {
            responseWrite(prefix + line);
        }
    }

    private void responseErrorQuietly(String line) {
        // Logged first, so the error is kept even without a response writer.
        _logger.log(Level.WARNING, line);
        try {
            responseErrorMsg(new String[] { line });
        } catch (IOException e) {
            _logger.log(Level.WARNING, e.getMessage(), e);
        }
    }

    /** One line to the script output (the SCRIPT method). */
    protected void scriptWrite(String line) {
        // Without a script output, the statements go to the response.
        Writer w = _script != null ? _script : _response;
        if (w == null) {
            return;
        }
        try {
            w.write(line == null ? "" : line); //$NON-NLS-1$
            w.write(NL);
            w.flush();
        } catch (IOException e) {
            _logger.log(Level.WARNING, e.getMessage(), e);
            // A failed script write cancels the load, as the script would be incomplete.
            setExitCodeHighest(ExitCode.EXIT_SEVERE);
            signalCancel();
        }
    }

    /** The message for a key of the load messages. */
    protected String translate(String key) {
        return LoadResources.getString(key);
    }

    protected String translate(String key, Object... args) {
        return LoadResources.format(key, args);
    }

    /** Milliseconds since {@link #start}. */
    protected long getElapsedTime() {
        return System.currentTimeMillis() - _startTime;
    }
}
