package oracle.dbtools.data.loadservice;

import java.io.InputStream;
import java.io.OutputStream;
import java.sql.Connection;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.data.readservice.ReadParmsAPI;
import oracle.dbtools.data.readservice.ReadParmsDelimitedAPI;

/**
 * LoadAPI is an API for a data loading service that loads various kinds of data into table in an Oracle Database.
 * <p>The interfaces use a builder pattern.
 * <pre>
 * {@link Builder}(conn, "HR", "COUNTRY", IN, OUT)
 *   .{@link Builder#loadParms(LoadParmsAPI) loadParms}({@link oracle.dbtools.data.loadservice.LoadParmsAPI.Builder LoadParmsAPI.Builder}(JDBC_BATCH).{@link oracle.dbtools.data.loadservice.LoadParmsAPI.Builder#cleanNames(CLEAN_NAMES) cleanNames}({@link oracle.dbtools.data.loadservice.LoadParmsAPI.CLEAN_NAMES CLEAN_NAMES}.TRANSFORM).build())
 *   .{@link Builder#readParms(ReadParmsAPI) readParms}({@link oracle.dbtools.data.readservice.ReadParmsDelimitedAPI.Builder ReadParmsDelimitedAPI.Builder}().build())
 *   .{@link Builder#monitor(LoadServiceProgress) monitor}(in)
 * .build()
 * </pre>
 *
 */
public class LoadAPI {
    /** Parms - for validation and messages */
    private enum Parms {
        /** Connection */
        CONNECTION,
        /** Schema Name */
        SCHEMA_NAME,
        /** Table Name */
        TABLE_NAME,
        /** Input stream */
        INPUT_STREAM,
        /** Response stream */
        RESPONSE_STREAM,
        /** Parameters for loading (API) */
        LOAD_PARMS,
        /** Parameters for reading (API) */
        READER_PARMS,
        /** Parameters for messages */
        LOGGER }
    /**  Default LOGGER */
    private static final Logger LOGGER = Logger.getLogger(LoadAPI.class.getName());

    /** Data loading service. */
    private LoadService _service = null;

    /**  Parameters */
    /** Connection */
    private Connection _conn;
    /** Schema Name */
    private String _schemaName;
    /** Table Name */
    private String _tableName;
    /** Input stream */
    private InputStream _input;
    /** Response stream */
    private OutputStream _response;
    /** Script output stream. */
    private OutputStream _scriptOutput;
    /** Parameters for loading (API) */
    private LoadParmsAPI _loadParms;
    /** Parameters for reading (API) */
    private ReadParmsAPI _readParms;
    /** Parameters for messages */
    private final Logger _logger;

    /**
     * The initial builder for the API.  The remainder are added through chaining.
     */
    public static class Builder {
        /** Connection */
        private Connection _conn;
        /** Schema Name */
        private String _schemaName;
        /** Table Name */
        private String _tableName;
        /** Input stream */
        private InputStream _input;
        /** Response stream */
        private OutputStream _response;
        /** Script output stream. */
        private OutputStream _scriptOutput;
        /** Parameters for loading (API) */
        private LoadParmsAPI _loadParms;
        /** Parameters for reading (API) */
        private ReadParmsAPI _readParms;
        /** Parameters for messages */
        private Logger _logger;
        /** Data loading progress monitor. */
        private LoadServiceProgress _monitor;

        /**
         * Constructor for the required input parameters
         * @param schemaName the schema name to use
         * @param conn the Oracle DB connection
         * @param tableName the table-name used for insertions
         * @param input the InputStream containing the data
         * @param response the OutputStream for the response
         */
        public Builder(Connection conn, String schemaName, String tableName, InputStream input, final OutputStream response) {
            _conn = conn;
            _schemaName = schemaName;
            _tableName = tableName;
            _input = input;
            _response = response;
        }
        /**
         * Specify the load parameters.
         * @param loadParms the parameters for the API
         * @return the builder
         */
        public Builder loadParms(LoadParmsAPI loadParms) {
            _loadParms = loadParms;
            return this;
        }
        /**
         * Specify the reader parameters.
         * @param readParms the parameters to use for reading
         * @return the builder
         */
        public Builder readParms(ReadParmsAPI readParms) {
            _readParms = readParms;
            return this;
        }
        /**
         * The script output when method is SCRIPT.
         * @param scriptOutput the script output
         * @return The builder
         */
        public Builder scriptOutput(final OutputStream scriptOutput) {
            _scriptOutput = scriptOutput;
            return this;
        }
        /**
         * Logger for messages.
         * @param logger Optional logger; the default logger is used if null.
         * @return the builder
         */
        public Builder logger(Logger logger) {
            _logger = logger;
            return this;
        }
        /**
         * Data loading progress monitor.
         * @param monitor Optional progress monitor.
         * @return the builder
         */
        public Builder monitor(LoadServiceProgress monitor) {
            _monitor = monitor;
            return this;
        }
        /**
         * Pass the Builder parms to the instance.
         * @return the instance just built
         */
        public LoadAPI build() {
            return new LoadAPI(this);
        }
    }

    /**
     * Constructor for the API from specific builder.
     * @param builder the builder
     */
    private LoadAPI(Builder builder) {
        _conn = builder._conn;
        _schemaName = builder._schemaName;
        _tableName = builder._tableName;
        _input = builder._input;
        _response = builder._response;
        _scriptOutput = builder._scriptOutput;
        _loadParms = builder._loadParms;
        _readParms = builder._readParms;
        // A null logger falls back to the class logger, so _logger is never null for the
        // validation messages below.
        _logger = builder._logger != null ? builder._logger : LOGGER;

        // The schema name is not validated, so it may be null or empty and is passed to the
        // service as given.
        validateParm(Parms.CONNECTION, _conn);
        validateParm(Parms.TABLE_NAME, _tableName);
        validateParm(Parms.INPUT_STREAM, _input);
        validateParm(Parms.RESPONSE_STREAM, _response);

        // defaults
        if (_readParms == null) {
            _readParms = new ReadParmsDelimitedAPI.Builder().build();
        }
        if (_loadParms == null) {
            _loadParms = new LoadParmsAPI.Builder(LoadParmsAPI.SERVICE_METHOD.JDBC_BATCH).build();
        }

        // validate and create service
        validateScriptOutput();
        // The service is looked up by the method's enum name; an unregistered name fails
        // construction and no service is kept.
        if (LoadServicesRegistry.isServiceRegistered(_loadParms.getMethod().toString())) {
            _service = LoadServicesRegistry.getService(_loadParms.getMethod().toString());
            // The monitor is set before start so progress during start can be reported; a null
            // monitor is passed through unchanged.
            _service.setMonitor(builder._monitor);
            ExitCode exitCode =  _service.start(_conn, _schemaName, _tableName, _input, _response, _scriptOutput, _loadParms, _readParms, _logger);
            // Only EXIT_SEVERE aborts construction; warnings and errors from start still yield a
            // usable instance.
            if (exitCode==ExitCode.EXIT_SEVERE ) {
                final String msg = LoadResources.getString(LoadResources.LOAD_START_ERROR);
                _logger.log(Level.SEVERE, msg);
                throw new IllegalStateException(msg);
            }
        } else  { // not registered service method
            final String msg = LoadResources.format(LoadResources.INVALID_LOAD_PARM, Parms.LOAD_PARMS.toString()) +
                    " " + LoadResources.getString(LoadResources.LOAD_START_ERROR);
            _logger.log(Level.SEVERE, msg);
            throw new IllegalStateException(msg);
        }
    }

    /**
     * Validate that if method is SCRIPT, script output is given and different from data response.
     */
    private void validateScriptOutput() {
        if (_loadParms.getMethod() != LoadParmsAPI.SERVICE_METHOD.SCRIPT) {
            return;
        }
        if (_scriptOutput == null) {
            final String msg = LoadResources.getString(LoadResources.SCRIPT_OUTPUT_REQUIRED);
            _logger.log(Level.SEVERE, msg);
            throw new IllegalStateException(msg);
        }
        // Compared by identity: two different stream objects over the same target pass this check.
        if (_scriptOutput == _response) {
            final String msg = LoadResources.getString(LoadResources.SCRIPT_OUTPUT_CONFLICT);
            _logger.log(Level.SEVERE, msg);
            throw new IllegalStateException(msg);
        }
    }

    /**
     * Validate that a parameter is not null or an empty string.
     * @param parm the type of parameter (for messages)
     * @param parmValue the value of the parameter
     */
    private void validateParm(Enum<Parms> parm, Object parmValue) {
        // Empty strings count as missing, as does null for any type.
        if (parmValue == null || (parmValue instanceof String && ((String)parmValue).length()==0)) {
            final String msg = LoadResources.format(LoadResources.INVALID_LOAD_PARM, parm.toString()) +
                    " " + LoadResources.getString(LoadResources.LOAD_START_ERROR);
               _logger.log(Level.SEVERE, msg);
               throw new IllegalStateException(msg);
          }
    }

    /**
     * Start an already initialized and started load service.
     * @return the exit code for the build process
     */
    public ExitCode load() {
        // Returns EXIT_SEVERE when no service exists instead of throwing; the same holds for the
        // other service calls below.
        return _service != null ? _service.load() : ExitCode.EXIT_SEVERE;
    }

    /**
     * Start an already initialized and started load service with the given input.
     * @param inputStream the input to load
     * @param isScanned true if the input has already been scanned
     * @return the exit code for the build process
     */
    public ExitCode load(final InputStream inputStream, boolean isScanned) {
        return _service != null ? _service.load(inputStream, isScanned) : ExitCode.EXIT_SEVERE;
    }

    /**
     * For scanned file, check that parameter is OK. For example, auto detect date format.
     * @return true if parameter are OK
     */
    public boolean checkScanned() {
        // With no service, the scan is reported as not acceptable.
        return _service != null ? _service.checkScanned() : false;
    }

    /**
     * Scan file.  Header row checked and column data-types identified.
     * @return the exit code for the build process
     */
    public ExitCode scan() {
        return _service != null ? _service.scan() : ExitCode.EXIT_SEVERE;
    }

    /**
     * Finish off the service.
     * @return the exit code, EXIT_SEVERE if there is no service
     */
    public ExitCode finish() {
        return _service != null ? _service.finish() : ExitCode.EXIT_SEVERE;
    }

}
