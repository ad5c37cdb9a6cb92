/*
 * Runs the LOAD command, which moves rows from a local file or a cloud storage object into a
 * database table, or only shows or creates DDL for that table. A grammar built in createType
 * parses the table name, the source and an optional DDL option into LoadArguments and LoadSource.
 * handleEvent checks the table, source and format, builds read parameters and calls doLoad. doLoad
 * opens the input, runs a scan and, for real loads, a load pass on the loader, then echoes the
 * loader's output from a temporary file. The steps share per-call state through instance fields,
 * which handleEvent resets before each run, and failures call ScriptUtils.doWhenever.
 */
package oracle.dbtools.cmdline;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.MalformedURLException;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.text.MessageFormat;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.zip.GZIPInputStream;
import java.util.zip.ZipFile;

import oracle.dbtools.data.loadservice.ExitCode;
import oracle.dbtools.data.loadservice.LoadAPI;
import oracle.dbtools.data.loadservice.LoadParmsAPI;
import oracle.dbtools.data.readservice.ReadParmsAPI;
import oracle.dbtools.data.readservice.ReadParmsDelimitedAPI;
import oracle.dbtools.extract.ExtractReconciler;
import oracle.dbtools.http.CloudStorageUrl;
import oracle.dbtools.importer.readers.ReadParmsXLSAPI;
import oracle.dbtools.importer.readers.XLSReaderService;
import oracle.dbtools.importer.readers.XLSXReader;
import oracle.dbtools.net.commands.CSCommon;
import oracle.dbtools.net.commands.cloudstorage.CloudStorageCommand;
import oracle.dbtools.raptor.newscriptrunner.IHelp;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.ScriptUtils;
import oracle.dbtools.raptor.newscriptrunner.commands.Connected;
import oracle.dbtools.raptor.newscriptrunner.commands.SetLoad;
import oracle.dbtools.raptor.newscriptrunner.commands.SetLoadFormat;
import oracle.dbtools.raptor.newscriptrunner.util.command.ParsedCommandListener;
import oracle.dbtools.raptor.newscriptrunner.util.completer.FileCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.completer.ObjectCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Node;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.raptor.utils.ToolLogger;
import oracle.dbtools.raptor.utils.ToolLoggerResources;
import oracle.dbtools.transfer.location.Location;
import oracle.dbtools.util.LogHandler;

/**
 * Acts as the parsed-command listener for LOAD; it also supplies help pages through IHelp and,
 * through needsConnection, requires a live connection.
 */
public class LoadCommand extends ParsedCommandListener implements IHelp, Connected {
    /**
     * Default format name stored into the "load.format" context property when none is set; csv,
     * xls and xlsx are the only formats isUnSupportedFormat lets through.
     */
    private static final String CSV = "csv";

    /**
     * cs, cloudstorage and cloud_storage are interchangeable keywords in the CLOUD_STORAGE_SOURCE
     * rule.
     */
    private static final String CS = "cs";

    private static final String CLOUDSTORAGE = "cloudstorage";



    private static final String CLOUD_STORAGE = "cloud_storage";



    /**
     * DDL option keywords; handleEvent treats show and show_ddl alike, and create and create_ddl
     * alike, while new loads data after creating the table.
     */
    private static final String CREATE = "create";
    private static final String CREATE_DDL = "create_ddl";
    private static final String NEW = "new";
    private static final String SHOW = "show";
    private static final String SHOW_DDL = "show_ddl";
    private static final String TABLE = "table";

    private static final String NL = "\n";
    private static final String SPACE = " ";

    /**
     * Set only by handleCloudStorage; a non-null value marks a cloud source, and the Excel branch
     * of handleEvent refuses to run with it.
     */
    private CloudStorageUrl _cloudStorageUrl;
    /**
     * Each run sets at most one of _qualifier and _fileName, depending on the source;
     * getNewInputSteam reads from cloud storage when _fileName is null.
     */
    private String          _qualifier;
    private String          _fileName;
    private String          _execPath;

    /**
     * Connection and context are kept in fields so the private helpers can use them without extra
     * parameters.
     */
    private Connection _conn;
    private ScriptRunnerContext _ctx;

    /**
     * Cloud storage settings read from the "cloud.storage" context property; its "cloud_url" entry
     * is the base URL.
     */
    private Map<String, Object> _csProps;

    /**
     * Owner and table name set by validateTable, already upper-cased unless quoted; doLoad and the
     * messages use them.
     */
    private String _schema;

    private String _table;

    private File _loadFile;

    /**
     * Temporary file that collects the loader's output; doLoad copies it to the console when it
     * finishes.
     */
    private File _responseFile;

    /**
     * Current data stream; for a zip source _zipFile must stay open while _input reads its entry,
     * and closeInputStream closes both.
     */
    private InputStream _input;
    private ZipFile _zipFile;

    private OutputStream _output;

    /**
     * Cloud location opened by getNewInputSteam; when set, the finally block of doLoad disconnects
     * it instead of closing the stream.
     */
    private Location _location;
    /**
     * Flags derived from the DDL option; _isLoad is false for show and create runs, which stop
     * after the scan.
     */
    private boolean _isNew;
    private boolean _isDdlCreate;
    private boolean _isDdlShow;
    private boolean _isLoad;

    // Used to specify the default language (used for display) if the user.language system property isn't set.
    private final static String DEFAULT_LANG = "en";

    // Used to specify the default country (used for display) if the user.country system property isn't set.
    private final static String DEFAULT_COUNTRY = "US";

    /**
     * Grammar symbols; getHelpId prefixes "LOAD_" to every symbol but LOAD, so TABLE_NAME's help
     * id is "LOAD_" plus its default id.
     */
    enum Symbol implements Id {
        LOAD,
        START,
        TABLE_NAME,
        SOURCE,
        LOCAL_FILE_SOURCE,
        FILE_NAME,
        CLOUD_STORAGE_SOURCE,
        QUALIFIER,
        DDL_OPTION;

        @Override
        public String getHelpId() {
            return this == LOAD ? Id.super.getHelpId() : "LOAD_" + Id.super.getHelpId();
        }
    };

    /**
     * "LOAD" is also the key of the main help page and the text a bare command is compared with.
     */
    @Override
    public String getCommand() {
        return "LOAD";
    }

    /**
     * Builds the help pages from the grammar type on each call and returns the one for pagePath,
     * or an empty Optional if there is none.
     */
    @Override
    public Optional<String> getHelp(ScriptRunnerContext ctx, String pagePath) {
        return createHelpPages(ctx, createType()).get(pagePath);
    }

    @Override
    public boolean isSqlPlus() {
        return false;
    }
    
    @Override
    public String getDescription() {
        return Messages.get("LOAD_DESCRIPTION");
    }
    
    /**
     * A bare "LOAD" (trimmed, any case) prints help instead of being parsed; any other matching
     * command goes to the superclass's parsed handling.
     */
    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        if(!matches(cmd)) {
            return false;
        }

        String sql = cmd.getSql().trim();
        if (sql.equalsIgnoreCase(getCommand())) {
            writeHelp(ctx);
            return true;
        }

        return super.handleEvent(conn, ctx, cmd);
    }

    /**
     * Returns true once the command is taken, whether it succeeds or fails, so no other handler
     * runs it; errors are reported through ctx and WHENEVER.
     */
    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand parsedCommand) {
        if(!cmd.getLoweredTrimmedNoWhitespaceSQL().startsWith("load")) {
            return false;
        }
        
        boolean isValid = true;
        
        
        _ctx = ctx;
        _conn = conn;
        
        // error exit
        if (conn == null) {
            ctx.write(NL + oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("LOAD_TABLE_CONN_ERR") + NL);
            ScriptUtils.doWhenever(ctx, cmd, ctx.getCurrentConnection(), false);
            return true;
        }

        _conn = conn;

        // Resets the per-call state so source and DDL settings from an earlier call on this
        // instance do not carry over.
        _cloudStorageUrl = null;
        _fileName = null;
        _qualifier = null;

        _isLoad = true;
        _isNew = false;
        _isDdlCreate = false;
        _isDdlShow = false;

        
        // Label printed before the table name; the DDL option below may replace it.
        String process = oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("LOAD_DATA");
        
        Object grammarValue = parsedCommand.getGrammarValue();
        // The grammar's data type is LoadArguments, built by createLoadArguments from the parsed
        // nodes.
        LoadArguments arguments = (LoadArguments)grammarValue;
        try {
            // A failed check writes its message but does not return, so table, source and format
            // problems are all reported before the single exit below.
            if(!validateTable(arguments.getTableName())) {
                isValid = false;
                ctx.write(MessageFormat.format(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("LOAD_TABLE_ERR"), _schema + "." + _table) + NL);
            }

            // handleCloudStorage both sets isValid and prints the cloud settings and target.
            if(arguments.getSource().isCloudStorage()) {
                _qualifier = arguments.getSource().getQualifier();
                isValid = handleCloudStorage(_qualifier);
            }else {
                _fileName = arguments.getSource().getFileName();

                // The file is searched as given, then relative to the current directory, then
                // relative to the running script's directory; for "data.csv" with the directory
                // set to /work, /work/data.csv is tried second.
                if (!Paths.get(_fileName).toFile().exists()) {
                    // look for file name relative to current directory(cd)
                    Path cwd = Paths.get(ctx.prependCD(""));
                    // A name that already starts with the current directory is not prefixed with
                    // it again.
                    if (!_fileName.startsWith(cwd.toString())) {
                        Path searchFile = Paths.get(cwd.toString(), _fileName);
                        if (!searchFile.toFile().exists()) {
                            // try in base location relative to script
                            // With no running script (an interactive session) there is no such
                            // base, and validateFile reports the file as missing.
                            String sourceRef = ctx.getSourceRef();
                            // A local variable that shadows the field of the same name.
                            Path _execPath = sourceRef == null ? null : Paths.get(sourceRef).getParent();
                            if (_execPath != null && !_fileName.startsWith(_execPath.toString())) {
                                searchFile = Paths.get(_execPath.toString(), _fileName);
                                if (!searchFile.toFile().exists()) {
                                    // This exception reaches the outer catch, which writes the
                                    // error to the console and triggers WHENEVER.
                                    throw new IOException("FILE NAME NOT FOUND");
                                } else {
                                    _fileName = searchFile.toString();
                                }
                            }
                        } else {
                            _fileName = searchFile.toString();
                        }
                    }
                }
                // Also rejects directories, and names that the search above left unresolved.
                if(!validateFile(_fileName)) {
                    isValid = false;
                    ctx.write(MessageFormat.format(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("LOAD_FILE_ERR"), _fileName) + NL);
                }
            }
            
            // new keeps _isLoad true; show and create set it false, so doLoad stops after the DDL
            // pass.
            String ddlOption = arguments.getDdlOption();
            if(NEW.equalsIgnoreCase(ddlOption)) {
                _isNew = true;
                process = oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("LOAD_NEW");
            }else if(SHOW.equalsIgnoreCase(ddlOption) || SHOW_DDL.equalsIgnoreCase(ddlOption)) {
                _isDdlShow = true;
                process = oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("LOAD_SHOW_DDL");
                _isLoad = false;
            }else if(CREATE.equalsIgnoreCase(ddlOption) || CREATE_DDL.equalsIgnoreCase(ddlOption)) {
                _isDdlCreate = true;
                process = oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("LOAD_CREATE_DDL");
                _isLoad = false;
            }

            // The format persists in the context; storing csv back makes later reads of the
            // property see the default.
            String format = (String) ctx.getProperty("load.format");
            if(format == null) {
                format = CSV;
                ctx.putProperty("load.format", CSV);
            }

            // Format names are compared without regard to case.
            if(isUnSupportedFormat(format)) {
                isValid = false;
                ctx.write(MessageFormat.format(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("LOAD_FORMAT_ERR"), format) + NL);
                return true;
            }
            
            
            // new and create need the table to be absent; a plain load needs it to exist; show
            // performs no existence check.
            if(_isNew || _isDdlCreate) {
                if (ExtractReconciler.isExistsObject(_conn, _schema, _table, "TABLE")) {
                    ctx.write(MessageFormat.format(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("LOAD_TABLE_EXISTS"), _schema + "." + _table) + NL);
                    isValid = false;
                }

            }else if(!_isDdlShow && !ExtractReconciler.isExistsObject(_conn, _schema, _table, "TABLE")) {
                ctx.write(MessageFormat.format(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("LOAD_TABLE_NOT_EXISTS"), _schema + "." + _table) + NL);
                isValid = false;
            }

            ExitCode exitCode = ExitCode.EXIT_SUCCESS;
            
            // exit
            if(!isValid) {
                ScriptUtils.doWhenever(ctx, cmd, ctx.getCurrentConnection(), false);
                return true;
            }

            // Only local files are checked; for "sales.xlsx" with format csv the extension "xlsx"
            // differs from "csv", so the mismatch message is shown and nothing is loaded.
            if (_fileName!=null && formatDoesNotMatchFileExtension(_fileName, format)) {
                ctx.writeln(Messages.getString("DATA_FILE_DOES_NOT_MATCH_FORMAT"));
                return true;
            }

            Object parms;

            // Excel files are read through an XLS read service; delimited options, if any, give
            // only header, skip and limit settings.
            if(isExcelFormat(format)) {

                // Excel formats are refused for cloud storage sources.
                if (_cloudStorageUrl != null) {
                    //unsupported
                    ctx.writeln(Messages.format("UNSUPPORTED_FORMAT", format));
                    return true;
                }

                // Header, skip and limit values are copied from the delimited options builder held
                // in "load.format.options", if one was set.
                ReadParmsDelimitedAPI.Builder existingDelimitedBuilder = (ReadParmsDelimitedAPI.Builder) ctx.getProperty("load.format.options");
                ReadParmsDelimitedAPI existingDelimited = null;

                if (existingDelimitedBuilder != null) {
                    existingDelimited = existingDelimitedBuilder.build();
                }

                ReadParmsXLSAPI.Builder xlsParmsBuilder = new ReadParmsXLSAPI.Builder().readServiceBuilder(XLSReaderService.builder(_fileName, format));

                if (existingDelimited != null) {
                    xlsParmsBuilder.header(existingDelimited.isHeader()).headerBeforeSkip(existingDelimited.isHeaderBeforeSkip()).skipRows(existingDelimited.getSkipRows()).limitRows(existingDelimited.getLimitRows());
                }
                // xlsx picks the XLSX service type; any other Excel format reaching here, that is
                // xls, picks XLS.
                if (format.equalsIgnoreCase(XLSXReader.EXT)) {
                    xlsParmsBuilder.serviceType(ReadParmsAPI.SERVICE_TYPE.XLSX);
                } else {
                    xlsParmsBuilder.serviceType(ReadParmsAPI.SERVICE_TYPE.XLS);
                }
                parms = xlsParmsBuilder.build();
            } else {

                // The stored builder is reused as is; a fresh one is made only when none exists,
                // with enclosureRightDouble turned on.
                ReadParmsDelimitedAPI.Builder delimParmsBuilder = (ReadParmsDelimitedAPI.Builder) ctx.getProperty("load.format.options");

                if (delimParmsBuilder == null) {
                    delimParmsBuilder = new ReadParmsDelimitedAPI.Builder();
                    delimParmsBuilder.enclosureRightDouble(true);
                }
                parms = delimParmsBuilder.build();

                // Echoes the delimited read settings in effect before loading.
                SetLoadFormat.showParms(ctx, (ReadParmsDelimitedAPI) parms);
            }

            // Flushing makes the heading appear before any output written during the load.
            _ctx.write(NL + process + SPACE + getTableName() + NL);
            _ctx.getOutputStream().flush();

            long start = System.currentTimeMillis();
            exitCode = doLoad((ReadParmsAPI) parms);

            if(ctx.getTiming()) {
                ctx.write(ToolLoggerResources.format("TIMINGELAPSEDTOTAL", ToolLogger.getElapsedTime(start)) + NL);
            }
            
            // Only EXIT_SEVERE fires WHENEVER; other exit codes count as completed.
            if(exitCode == ExitCode.EXIT_SEVERE) {
                ScriptUtils.doWhenever(ctx, cmd, ctx.getCurrentConnection(), false);
            }
        }catch (Exception e) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, e.getLocalizedMessage());
            ctx.write(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("LOAD_ERR") + SPACE + e.getLocalizedMessage() + NL);
            ScriptUtils.doWhenever(ctx, cmd, ctx.getCurrentConnection(), false);
        }
        return true;
    }


    private boolean isExcelFormat(String format) {
        return format.equalsIgnoreCase(XLSXReader.EXT) || format.equalsIgnoreCase("xls");
    }

    /**
     * Compares the text after the last dot with the format, ignoring case; "data.CSV" against csv
     * gives false, meaning they match.
     */
    private boolean formatDoesNotMatchFileExtension(String fileName, String format) {
        String[] fileParts = fileName.split("\\.");
        String fileExtension = fileParts[fileParts.length-1];
        return !(fileExtension.equalsIgnoreCase(format));
    }

    /**
     * A null format counts as supported here, so only a known non-matching name is rejected.
     */
    private boolean isUnSupportedFormat(String format) {
        return format != null && !format.equalsIgnoreCase(CSV)
                && !format.equalsIgnoreCase("xls")
                && !format.equalsIgnoreCase(XLSXReader.EXT);
    }

    /**
     * Stores the File in _loadFile as a side effect; true only for an existing path that is not a
     * directory.
     */
    private boolean validateFile(String fileName) {
        _loadFile = new File(fileName);
        if(_loadFile.exists() && !_loadFile.isDirectory()) {
            return true;
        }
        return false;
    }
    
    /**
     * "hr.emp" gives schema HR and table EMP; a name without an owner takes the connection's
     * schema; a part that starts or ends with a double quote keeps its case.
     */
    private boolean validateTable(String table) {
        _schema = getObjectOwner(table);

        if (_schema != null) {
            if (!_schema.startsWith("\"") && !_schema.endsWith("\"")) {
                _schema = _schema.toUpperCase();
            }
        } else {

            // if schema not defined for table, use schema that is associated with connection
            try {
                // On SQLException the schema stays null, and getTableName then shows the table
                // name alone.
                _schema = _conn.getSchema();
            } catch (SQLException e) {
            }
        }
        _table = getObjectName(table);
        if (_table != null && !_table.startsWith("\"") && !_table.endsWith("\"")) {
            _table = _table.toUpperCase();
        }

        // Fails only for a missing or empty table name.
        return _table != null && !_table.isEmpty();
    }

    /**
     * Parse and return the object name associated with the provided obejct
     */
    private String getObjectName(String object) {
        String[] names = object.split("\\.");
        if(names.length == 1) {
            return names[0];
        }
        if(names.length == 2) {
            return names[1];
        }
        return object;
    }

    /**
     * Parse and return the object owner associated with the provided object
     */
    private String getObjectOwner(String object) {
        String[] names = object.split("\\.");
        if(names.length == 1) {
            return null;
        }
        if(names.length == 2) {
            return names[0];
        }
        return null;
    }

    /**
     * Uses user.language and user.country when set and not blank, otherwise en and US; doLoad
     * applies it only when the stored load parameters have no locale.
     */
    private static Locale getLocale(){
        String lang = DEFAULT_LANG;
        String country = DEFAULT_COUNTRY;
        if((System.getProperty("user.language")!=null)&&(!System.getProperty("user.language").trim().equals("")))
            lang = System.getProperty("user.language");

        if((System.getProperty("user.country")!=null)&&(!System.getProperty("user.country").trim().equals("")))
            country = System.getProperty("user.country");

        return new Locale(lang, country);
    }

    /**
     * With a qualifier and no base URL the qualifier is the URL; with both, the qualifier is
     * applied to a copy of the base; with only a base, the base is checked; with neither,
     * CS_NO_OBJECT makes the source invalid.
     */
    private boolean handleCloudStorage(String qualifier) {
        boolean isValid = true;

        _csProps = (Map<String, Object>)_ctx.getProperty("cloud.storage");
        CloudStorageUrl csUrl = null;

        if(_csProps != null) {
            csUrl = (CloudStorageUrl) _csProps.get("cloud_url");
        }

        try {
            if(qualifier != null) {
                if(csUrl == null) {
                    _cloudStorageUrl = new CloudStorageUrl(qualifier);
                }else {
                    _cloudStorageUrl = new CloudStorageUrl(csUrl.getFinalUrl());
                    _cloudStorageUrl.qualifiedUrl(qualifier);
                }
                // Any failure here, including this validation, goes to the outer catch, which
                // marks the source invalid.
                _cloudStorageUrl.validateUrlAsObject();
            }else if(csUrl != null) {
                // A bad base URL is reported with its URL, yet it is still kept as the target so
                // it is printed below.
                try {
                    csUrl.validateUrlAsObject();
                } catch (Exception e) {
                    String msg = e.getLocalizedMessage();

                    _ctx.write(NL + MessageFormat.format(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("CS_INVALID_CS"), msg) + SPACE + csUrl.getFinalUrl() + NL);
                    isValid = false;
                }
                _cloudStorageUrl = csUrl;
            }

            _ctx.write(NL);
            CloudStorageCommand.showParms(_ctx, _csProps);

            // Called from handleEvent with _qualifier as the argument, so the field and the
            // parameter hold the same value.
            if(_qualifier != null) {
                _ctx.write(MessageFormat.format(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("CS_QUALIFIER"), _qualifier) + NL);
            }

            if (_cloudStorageUrl != null) {
                _ctx.write(MessageFormat.format(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("CS_TARGET"), _cloudStorageUrl.getFinalUrl()) + NL);
            } else {
                _ctx.write(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("CS_NO_OBJECT") + NL);
                isValid = false;
            }
        } catch (Exception e) {
            try {
                isValid = false;
                _ctx.write(NL + MessageFormat.format(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("CS_INVALID_CS"), e.getLocalizedMessage()) + NL);
            } catch (Exception e2) {
                _ctx.write(NL + MessageFormat.format(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("CS_INVALID_CS"), e.getLocalizedMessage()) + NL);
                isValid = false;
            }
        }
        return isValid;
    }
    
    /**
     * Returns EXIT_SEVERE for any caught exception, else the result of the scan or, when loading,
     * of the load pass.
     */
    private ExitCode doLoad(ReadParmsAPI readParms) {
        ExitCode result = null;
        LoadAPI loader = null;
        BufferedReader reader = null;

        LogHandler handler = null;

        try {
            // deleteOnExit removes the response file when the JVM stops, not when this method
            // returns.
            _responseFile = File.createTempFile("sqlcl_load", ".tmp");
            _responseFile.deleteOnExit();

            // Opens the input before the loader is built, since the builder takes the stream.
            getNewInputSteam();
            _output = new FileOutputStream(_responseFile);

            String msg = MessageFormat.format(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("LOAD_START"), _schema + "." + _table, _fileName);
            Logger.getLogger(getClass().getName()).log(Level.INFO, msg);

            // default to jdbc batch when no load method has been set
            LoadParmsAPI.Builder loadParmsBuilder = (LoadParmsAPI.Builder) _ctx.getProperty("load.method.insert");

            LoadParmsAPI loadParms = null;
            if (loadParmsBuilder != null) {
                loadParms = loadParmsBuilder.build();
                if (loadParms.getLocale() == null) {
                    loadParmsBuilder.locale(getLocale());
                }
                if (loadParms.getCleanNames() == null) {
                    loadParmsBuilder.cleanNames(LoadParmsAPI.CLEAN_NAMES.TRANSFORM);
                }
                SetLoad.showParms(_ctx, loadParms);
            } else {
                // With no stored builder, rows go by JDBC batch with commit and names cleaned by
                // TRANSFORM.
                loadParmsBuilder = new LoadParmsAPI.Builder(LoadParmsAPI.SERVICE_METHOD.JDBC_BATCH);
                loadParmsBuilder.doCommit(true);
                loadParmsBuilder.cleanNames(LoadParmsAPI.CLEAN_NAMES.TRANSFORM);
            }

            LoadParmsAPI.PROCESS process = LoadParmsAPI.PROCESS.LOAD;
            LoadParmsAPI.DDL_OPTION ddlOpt = LoadParmsAPI.DDL_OPTION.NONE;

            // show gives SHOW with DDL_ONLY; create gives CREATE with DDL_ONLY; new gives CREATE
            // with LOAD; a plain load gives NONE with LOAD.
            if(_isDdlShow) {
                ddlOpt = LoadParmsAPI.DDL_OPTION.SHOW;
                process = LoadParmsAPI.PROCESS.DDL_ONLY;
            }else if(_isDdlCreate) {
                ddlOpt = LoadParmsAPI.DDL_OPTION.CREATE;
                process = LoadParmsAPI.PROCESS.DDL_ONLY;
            }else if(_isNew) {
                ddlOpt = LoadParmsAPI.DDL_OPTION.CREATE;
            }else {
                ddlOpt = LoadParmsAPI.DDL_OPTION.NONE;
            }

            result = ExitCode.EXIT_SUCCESS;

            loadParmsBuilder.process(process).ddlOption(ddlOpt);
            loadParms = loadParmsBuilder.build();

            loader = new LoadAPI.Builder(_conn, _schema, _table, _input, _output)
                    .loadParms(loadParms)
                    .readParms(readParms)
                    .logger(Logger.getLogger(getClass().getName()))
                    .build();

            // The scan pass reads the input first; its exit code decides whether the load pass
            // runs.
            result = loader.scan();

            // If the scan consumed the stream, it is closed and, only when data will be loaded,
            // reopened from the start for the second pass.
            boolean isScanned = loader.checkScanned();
            if(isScanned) {
                closeInputStream();
                if(_isLoad) {
                    getNewInputSteam();
                }
            }

            if (result == ExitCode.EXIT_SUCCESS && _isLoad) {
                process = LoadParmsAPI.PROCESS.LOAD;

                // Passes isScanned so the loader knows whether this stream is a fresh copy after a
                // scan.
                result = loader.load(_input,isScanned);
                closeInputStream();
                _input = null;
            }
            // Reached only without an exception; it is skipped when an error jumps to the catches
            // below.
            loader.finish();

        } catch (MalformedURLException mue) {
            Logger.getLogger(getClass().getName()).log(Level.SEVERE, mue.getLocalizedMessage());
            _ctx.write(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("LOAD_ERR")+ " " +mue.getLocalizedMessage()+NL);
            result = ExitCode.EXIT_SEVERE;
        } catch(IllegalStateException ise){
            _ctx.write(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("LOAD_ERR")+ " " +ise.getLocalizedMessage()+NL);
            result = ExitCode.EXIT_SEVERE;
        } catch (IOException se) {

            String msg = se.getLocalizedMessage();
            if(se.getCause() !=null && se.getCause().getLocalizedMessage() !=null) {                    
                msg = se.getCause().getLocalizedMessage();
            }

            _ctx.write(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("LOAD_ERR") +SPACE+msg+NL);
            result = ExitCode.EXIT_SEVERE;
        } catch (Exception e) {
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, e.getLocalizedMessage() + NL);
            _ctx.write(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("LOAD_ERR") + SPACE +e.getLocalizedMessage()+NL);
            result = ExitCode.EXIT_SEVERE;
        } finally {
            try {
                // close connection
                if (_location != null) {
                    _location.disconnect();
                } else if (_input != null) {
                    closeInputStream();
                }
            } catch (Exception e) {
                Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getLocalizedMessage());
            }

            try {
                // write response/results/messages
                if (_output != null) {
                    _output.close();
                    reader = new BufferedReader(new FileReader(_responseFile));
                    _ctx.write(NL);
                    String line;
                    while ((line = reader.readLine()) != null) {
                        _ctx.write(line + NL);
                    }
                }
            } catch (Exception e) {
                Logger.getLogger(getClass().getName()).log(Level.WARNING, e.getLocalizedMessage());
            }  finally {
                try {
                    // Logs the end of the load with the same table and file as the start message.
                    String msg = MessageFormat.format(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("LOAD_END"), _schema + "." + _table, _fileName);
                    Logger.getLogger(this.getClass().getName()).log(Level.INFO, msg);

                    if (handler != null) {
                        handler.close();
                    }
                } catch (Exception e) {
                    Logger.getLogger(getClass().getName()).log(Level.WARNING, e.getLocalizedMessage());

                } finally {
                    try {
                        // close tmp file reader
                        if (reader != null) {
                            reader.close();
                        }
                    } catch (Exception e) {
                        Logger.getLogger(this.getClass().getName()).log(Level.WARNING, e.getLocalizedMessage());
                    }
                }
            }
        }
        return result;
    }

    /**
     * Expects _input to be open; resetting _zipFile keeps a later call from closing a zip file
     * twice.
     */
    private void closeInputStream() throws IOException {
        _input.close();
        if(_zipFile != null){
            _zipFile.close();
            _zipFile = null;
        }
    }

    /**
     * Chooses the stream by the extension after the last dot: a zip opens its first entry, gz is
     * decompressed, anything else is read raw; cloud sources open a location instead.
     */
    private void getNewInputSteam() throws IOException {
        if (_fileName != null) {
            String extension = _fileName.substring(_fileName.lastIndexOf("."));
            switch (extension){
                case ".zip":
                    _zipFile = new ZipFile(_fileName);
                    _input = _zipFile.getInputStream(_zipFile.entries().nextElement());
                    break;
                case ".gz":
                    _input = new GZIPInputStream( new FileInputStream(_fileName));
                    break;
                default:
                    _input = new FileInputStream(_fileName);
            }
        } else {
            _ctx.getOutputStream().flush();
            _location = CSCommon.getLocation(_ctx, _conn, _qualifier);
            // With no location the error is written and _input is left as it was.
            if (_location == null) {
                _ctx.write(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("CS_CONNECT_ERR"));
                return;
            }
            _location.connect();
            _input = _location.asInputStream(null, 0L, 0L);
        }
    }

   
    /**
     * Gives "SCHEMA.TABLE" when a schema is known, otherwise the table name alone.
     */
    private String getTableName() {
        
        if(_schema != null && _schema.length() > 0) {
            return _schema+ "." + _table;
        }
        return _table;
    }

    /**
     * No per-statement setup or teardown is needed; all work happens in handleEvent.
     */
    @Override
    public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }

    @Override
    public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
    }
    
    /**
     * Tells the runner that LOAD needs a connection.
     */
    @Override
    public boolean needsConnection() {
        return true;
    }
    
    /**
     * Node positions follow the START sequence: 0 is the optional TABLE word, 1 the table name, 2
     * the source, 3 the optional DDL option; nodeValueAt gives null when a position is empty or
     * past the end.
     */
    private static LoadArguments createLoadArguments(List<Node> nodes, TransformContext context, Environment environment) {
        LoadSource source = (LoadSource) nodes.get(2).getValue();
        return new LoadArguments(nodeValueAt(nodes, 1), source, nodeValueAt(nodes, 3));
    }

    /**
     * A single-token node gives that token's value, so a file name is taken as typed; a null value
     * gives a local source with a null name.
     */
    private static LoadSource createLocalSource(Node node, TransformContext context, Environment environment) {
        Object value = node.getTokens().size() == 1
                ? node.getFirstToken().getValue()
                : node.getValue();
        return LoadSource.local(value != null ? value.toString() : null);
    }

    /**
     * Position 0 is the cloud keyword and position 1 the optional qualifier; a non-list value or a
     * missing qualifier gives null, so handleCloudStorage falls back to the stored base URL.
     */
    @SuppressWarnings("unchecked")
    private static LoadSource createCloudStorageSource(Node node, TransformContext context, Environment environment) {
        Object value = node.getValue();
        List<Object> values = value instanceof List ? (List<Object>) value : List.of();
        return LoadSource.cloud(valueAt(values, 1));
    }

    /**
     * Out-of-range indexes and null elements both give null rather than an exception.
     */
    private static String valueAt(List<?> values, int index) {
        Object value = index < values.size() ? values.get(index) : null;
        return value != null ? value.toString() : null;
    }

    private static String nodeValueAt(List<Node> nodes, int index) {
        Object value = index < nodes.size() ? nodes.get(index).getValue() : null;
        return value != null ? value.toString() : null;
    }

    /**
     * Immutable result of the grammar; handleEvent reads it once per command.
     */
    static class LoadArguments {
        private final String tableName;
        private final LoadSource source;
        private final String ddlOption;

        private LoadArguments(String tableName, LoadSource source, String ddlOption) {
            this.tableName = tableName;
            this.source = source;
            this.ddlOption = ddlOption;
        }

        private String getTableName() {
            return tableName;
        }

        LoadSource getSource() {
            return source;
        }

        String getDdlOption() {
            return ddlOption;
        }
    }

    /**
     * The factories set exactly one of fileName or qualifier, with cloudStorage telling which.
     */
    static class LoadSource {
        private final boolean cloudStorage;
        private final String fileName;
        private final String qualifier;

        private LoadSource(boolean cloudStorage, String fileName, String qualifier) {
            this.cloudStorage = cloudStorage;
            this.fileName = fileName;
            this.qualifier = qualifier;
        }
        private static LoadSource local(String fileName) {
            return new LoadSource(false, fileName, null);
        }

        private static LoadSource cloud(String qualifier) {
            return new LoadSource(true, null, qualifier);
        }

        private boolean isCloudStorage() {
            return cloudStorage;
        }

        String getFileName() {
            return fileName;
        }

        private String getQualifier() {
            return qualifier;
        }
    }

    /**
     * Grammar: LOAD [TABLE] name source [new|show|show_ddl|create|create_ddl], where source is a
     * cloud keyword with an optional qualifier or a contiguous, required file name with file
     * completion.
     */
    @Override
    @SuppressWarnings("unchecked")
    protected Type createType() {
        return Factory.type(Symbol.LOAD)
        .set(Factory.grammar()
          .dataType(LoadArguments.class)
          .add(Factory.rule(Symbol.START)
            .helpId(Symbol.START.getHelpId())
            .eq(Factory.seq((nodes, context, environment) -> createLoadArguments((List<Node>) nodes, context, environment),
                            Factory.qmark(Factory.word(LoadCommand.TABLE).helpId("LOAD_TABLE")),
                                                                                       Factory.var(Symbol.TABLE_NAME.getName())
                                                                                       .completer(new ObjectCompleter())
                                                                                       .helpId(Symbol.TABLE_NAME.getHelpId()),
                            Factory.ref(Symbol.SOURCE),
                            Factory.qmark(Factory.ref(Symbol.DDL_OPTION)))))
          .add(Factory.rule(Symbol.SOURCE)
            .flattened()
            .eq(Factory.choice(Factory.ref((node, context, environment) -> createCloudStorageSource((Node) node, context, environment),
                                                                                   Symbol.CLOUD_STORAGE_SOURCE),
                               Factory.ref((node, context, environment) -> createLocalSource((Node) node, context, environment),
                                                                                   Symbol.LOCAL_FILE_SOURCE))))
          .add(Factory.rule(Symbol.LOCAL_FILE_SOURCE)
            .flattened()
            .eq(Factory.literal(Symbol.FILE_NAME.getName())
            .contiguous()
            .required()
            .completer(new FileCompleter())
            .helpId()))
          .add(Factory.rule(Symbol.CLOUD_STORAGE_SOURCE)
            .flattened()
            .eq(Factory.seq(Factory.choice(Factory.word(LoadCommand.CLOUDSTORAGE).helpId("LOAD_CLOUDSTORAGE"),
                                                                                                                 Factory.word(LoadCommand.CS).helpId("LOAD_CS"),
                                                                                                                 Factory.word(LoadCommand.CLOUD_STORAGE).helpId("LOAD_CLOUD_STORAGE")),
                                                                                                            Factory.qmark(Factory.var(Symbol.QUALIFIER.getName())
                                                                                                            .helpId(Symbol.QUALIFIER.getHelpId())))))
          .add(Factory.rule(Symbol.DDL_OPTION)
            .flattened()
            .eq(Factory.choice(Factory.word(LoadCommand.NEW).helpId("LOAD_NEW"),
                               Factory.word(LoadCommand.SHOW).helpId("LOAD_SHOW"),
                               Factory
                               .word(LoadCommand.SHOW_DDL).helpId("LOAD_SHOW_DDL"),
                               Factory.word(LoadCommand.CREATE).helpId("LOAD_CREATE"),
                               Factory
                               .word(LoadCommand.CREATE_DDL).helpId("LOAD_CREATE_DDL"))))
          .build())
       .build();
    }

    /**
     * Writes the main LOAD help page, or nothing if no page exists.
     */
    private void writeHelp(ScriptRunnerContext ctx) {
        getHelp(ctx, getCommand()).ifPresent(ctx::write);
    }
}
