/*
 * Runs the UNLOAD command, which writes one table's rows to files in a local directory or a cloud
 * storage bucket. The grammar built in createType parses the command text, and its transform
 * lambdas turn the parsed nodes into an UnloadArguments value. handleEvent reads that value and
 * resolves the schema and table. It then picks the target (by default the session's working
 * directory, or the given directory or cloud location) and builds the data format from the
 * session's load.format properties before running an export job. The per-run instance fields are
 * reset and filled by handleEvent, then read by configureCloudStorage and validateFile, so those
 * helpers only work when called from it.
 */
package oracle.dbtools.cmdline;

import java.sql.Connection;
import java.text.MessageFormat;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.arbori.util.DbObjNames;
import oracle.dbtools.app.CompletionItem;
import oracle.dbtools.common.ddl.DDLFormat;
import oracle.dbtools.common.ddl.DDLTypes;
import oracle.dbtools.common.ddl.TargetFormat;
import oracle.dbtools.common.utils.BasicDBObject;
import oracle.dbtools.data.loadservice.ExitCode;
import oracle.dbtools.data.loadservice.LoadParmsAPI;
import oracle.dbtools.data.readservice.ReadParmsDelimitedAPI;
import oracle.dbtools.datatools.BaseDataFormat;
import oracle.dbtools.db.ConnectionResolver;
import oracle.dbtools.export.ExportResources;
import oracle.dbtools.export.service.ExportParms;
import oracle.dbtools.export.service.ExportServiceType;
import oracle.dbtools.extract.ExtractReconciler;
import oracle.dbtools.extract.models.ExtractDataFormat;
import oracle.dbtools.extract.models.ExtractListModel;
import oracle.dbtools.extract.models.ExtractObject;
import oracle.dbtools.http.CloudStorageUrl;
import oracle.dbtools.net.commands.cloudstorage.CloudStorageCommand;
import oracle.dbtools.parser.Lexer;
import oracle.dbtools.parser.LexerToken;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.SetLoadFormat;
import oracle.dbtools.raptor.newscriptrunner.commands.show.IShowCommand;
import oracle.dbtools.raptor.newscriptrunner.util.command.ParsedCommandListener;
import oracle.dbtools.raptor.newscriptrunner.util.completer.DirectoryCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.completer.ObjectCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.completer.SemanticCompleter;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Factory;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Node;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.raptor.newscriptrunner.util.service.Environment;
import oracle.dbtools.raptor.newscriptrunner.util.transformer.TransformContext;
import oracle.dbtools.raptor.utils.IToolRunMode;
import oracle.dbtools.raptor.utils.ToolLogger;

/**
 * Listener for the UNLOAD command, also registered as a SHOW target under the same name, although
 * handleShow never claims a SHOW request.
 */
public class UnLoadCommand extends ParsedCommandListener implements IShowCommand { 
    /**
     * Keywords accepted by the destination rules in createType; LIST, TABLE, CLOUD_STORAGE and
     * CLOUDSTORAGE are matched as words.
     */
    private static final String LIST = "list";
    private static final String TABLE = "table";
    private static final String CLOUD_STORAGE = "cloud_storage";
    private static final String CLOUDSTORAGE = "cloudstorage";
    /**
     * Session property key whose value becomes the cloud storage authentication profile on the
     * target format.
     */
    private static final String OCI_PROFILE_NAME = "oci.profile.name";

    /**
     * Short aliases: CS for cloud storage and DIR for DIRECTORY.
     */
    private static final String CS = "cs";
    private static final String DIRECTORY = "directory";
    private static final String DIR = "dir";
    private static final String NL = "\n";
    /**
     * Per-run state: handleEvent clears or overwrites these at its start, because the same
     * listener instance serves every UNLOAD call.
     */
    private CloudStorageUrl _cloudStorageUrl;
    private Connection _conn;
    /**
     * Cloud storage settings map taken from the session's cloud.storage property, or a new map
     * when none is set; assigned only on the cloud path.
     */
    private Map<String, Object> _csProps;
    private ScriptRunnerContext _ctx;
    private String _filename;
    private String _qualifier;
    private String _responseName;
    private String _schema;
    private String _table;
    private TargetFormat _targetFormat;
    /**
     * Fallbacks used by getLocale when the JVM language or country property is missing or blank.
     */
    private static final String DEFAULT_LANG = "en";
    private static final String DEFAULT_COUNTRY = "US";

    /**
     * Always returns false, so SHOW UNLOAD is never handled here.
     */
    public boolean handleShow(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        return false;
    }

    @Override
    public String getCommand() {
        return "UNLOAD";
    }

    @Override()
    public Optional<String> getHelp(ScriptRunnerContext ctx, String pagePath) {
        // Rebuilds the grammar and its help pages on each call, then looks up the requested page;
        // the result is empty when the path has no page.
        return createHelpPages(ctx, createType()).get(pagePath);
    }

    @Override
    public boolean isSqlPlus() {
        return false;
    }

    @Override
    public String getDescription() {
        return Messages.get("UNLOAD_DESCRIPTION");
    }

    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {
        // Commands that are not UNLOAD are declined, letting other listeners handle them.
        if (!matches(cmd)) {
            return false;
        }
        return super.handleEvent(conn, ctx, cmd);
    }

    @Override
    protected Optional<ParsedCommand> parseCommand(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd,
                    Consumer<String> errorConsumer) {
        // Case-insensitive full match on "UNLOAD help" with optional trailing words, so "unload
        // HELP x" is rejected as a missing table name, while "unload helper" does not match and
        // goes on to normal parsing.
        if (cmd.getSql().trim().matches("(?i)" + getCommand() + "\\s+help(\\s+.*)?")) {
            errorConsumer.accept("'help' at column 8: Expected a table name");
            return Optional.empty();
        }
        return super.parseCommand(conn, ctx, cmd, errorConsumer);
    }
    
    @Override
    public boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd, ParsedCommand parsedCommand) {
        boolean isValid = true;
        boolean isTableUnload = false;
        // Clears the previous run's values so a missing table part or destination cannot reuse
        // stale ones.
        _cloudStorageUrl = null;
        _ctx = ctx;
        _table = null;
        _schema = null;
        _qualifier = null;
    
        try {
            // Without a connection the command is not handled at all and false is returned.
            if (conn == null) {
                return false;
            }
            _conn = conn;

            // Create a TargetFormat object for either export directory or cloud storage.
            // If export directory, we only set isCloudStorage to false & pass in the directory path.
            _filename = (String)ctx.getMap().get(ScriptRunnerContext.SqlplusVariable._PWD.toString());
            _targetFormat = new TargetFormat();
            _targetFormat.isCloudStorage(false); 
            _targetFormat.setSaveAs(_filename);
            // The same save-as type value is set again on ExportParms below.
            _targetFormat.setSaveAsType(1);
            
            String connName = ConnectionResolver.getConnectionName(_conn);
            String format = (String) ctx.getProperty("load.format");
            // Stores CSV back into the session when no format is set, so later commands see the
            // same default.
            if(format == null) {
                format = ExtractDataFormat.CSV;
                ctx.putProperty("load.format", format);
            }

            ExtractReconciler.ReconcileType reconcilerType = ExtractReconciler.ReconcileType.NONE;
            // The grammar value is produced by unloadArguments when the UNLOAD_SYNTAX rule
            // matches.
            UnloadArguments arguments = (UnloadArguments) parsedCommand.getGrammarValue();
            // Splits the name into lexer tokens; a three-token name such as owner, dot, table
            // gives both owner and table, while a single token gives only the table.
            List<LexerToken> objectNameTokens = Lexer.parse(arguments.getTableName());
            if (!setTable(objectNameTokens)) {
                isValid = false;
                ctx.write(NL + MessageFormat.format(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("LOAD_TABLE_ERR"), _schema + "."+ _table) + NL);
            }
            // A one-token name leaves the owner empty, so the table is looked up in the
            // connection's current schema.
            if (_schema == null || _schema.trim().isEmpty()) {
                _schema = ConnectionResolver.getConnection(connName).getSchema();
            }
            isTableUnload = true;
            UnloadDestination destination = arguments.getDestination();
            // With no destination clause, the current-directory target set above is kept.
            if (destination != null) {
                switch (destination.getType()) {
                    case DIRECTORY:
                        // The given directory replaces the default target and must pass
                        // validateFile.
                        _filename = destination.getValue();
                        _targetFormat.setSaveAs(_filename);
                        if(!validateFile()){
                            isValid = false;
                        }
                        break;
                    case CLOUD_STORAGE:
                        // The cloud helper writes its own messages and switches the target format
                        // to cloud storage when the location is usable.
                        isValid = configureCloudStorage(ctx, format, destination.getValue());
                        break;
                }
            }
            if (!isValid) {
                // Returns true even when invalid, because the command was handled and the reasons
                // were already written to the output.
                return true;
            }

            // Setup the UNLOAD parameters accepted by Export Wizard
            ReadParmsDelimitedAPI.Builder delimParmsBuilder = (ReadParmsDelimitedAPI.Builder) ctx.getProperty("load.format.options");
            ReadParmsDelimitedAPI delimParms = null;
            if(delimParmsBuilder != null) {
                delimParms = delimParmsBuilder.build();
                SetLoadFormat.showParmsUnload(ctx, delimParms);
            } else {
                delimParms  = (new ReadParmsDelimitedAPI.Builder()).build();
                SetLoadFormat.showParmsUnload(ctx, delimParms);
            }
            LoadParmsAPI.Builder loadParmsBuilder = (LoadParmsAPI.Builder) ctx.getProperty("load.method.insert");
            LoadParmsAPI loadParms = null;
            // If the session's insert settings have no locale, the stored builder is given one
            // from getLocale, so later builds from it carry that locale.
            if(loadParmsBuilder != null){
                loadParms = loadParmsBuilder.build();
                if(loadParms.getLocale() == null) {
                    loadParmsBuilder.locale(getLocale());
                    loadParms = loadParmsBuilder.build();
                }
            }
            
            // Delimited Read Parms are part of the Data Format
            ExtractDataFormat dataFormat = new ExtractDataFormat(BaseDataFormat.EXPORT_WIZARD);
            dataFormat.setFormat(format);
            dataFormat.setDelimiter(delimParms.getDelimiter());
            dataFormat.setEnclosureLeft(delimParms.getEnclosureLeft());
            dataFormat.setEnclosureRight(delimParms.getEnclosureRight());
            dataFormat.setEncoding(delimParms.getEncoding());
            _targetFormat.setEncoding(dataFormat.getEncoding());
            dataFormat.isHeader(delimParms.isHeader());
            // The record terminator is copied only when set, so the data format otherwise keeps
            // its own default.
            if(delimParms.getTerminator() != null) {
                dataFormat.setRecordTerminator(delimParms.getTerminator());
            }

            // Extract List Model is used to drive the UNLOAD/Extract
            ExtractListModel listModel = new ExtractListModel();
            listModel.setSourceConnName(connName);
            listModel.setReconcileType(reconcilerType);
            DDLFormat ddlFormat = new DDLFormat();
            ddlFormat.setAllOptionsEnabled(false);
            listModel.setDDLFormat(ddlFormat);
            DDLTypes types = new DDLTypes();
            types.setEnable(false);
            types.setTable(true);
            listModel.setDDLTypes(types);
            listModel.setDataFormat(dataFormat);

            boolean doUnload = true;
            if(isTableUnload) {
                // Adds the single table to the list model, then checks the table's existence
                // through the reconciler. Only a table that exists is marked for data extraction;
                // a missing one gets a message and the export is skipped.
                BasicDBObject dbo = BasicDBObject.builder().connName(connName).schema(_schema).objectType("TABLE").objectName(_table).build();
                dbo.setConnection(_conn);
                listModel.getOrAddExtractObject(dbo);
                for (ExtractObject eo : listModel.getList(0)) {
                    if (ExtractReconciler.reconcileExistence(eo)) {
                        eo.isExtractData(true);
                    } else {
                        ctx.write(MessageFormat.format(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("UNLOAD_TABLE_NOT_EXISTS"), dbo.getObjectType(), _schema + "."+ _table) + NL);
                        doUnload = false;
                    }
                }
            }
            
            // Finally, do the export
            if(doUnload) {
                // Export settings reuse the same data format, DDL format, list model and target
                // format built above, with no destination connection name.
                ExportParms eParms = new ExportParms();
                eParms.setDataFormat(dataFormat);
                eParms.setDDLFormat(ddlFormat);
                eParms.setDestConnName("");
                eParms.setDestSchema(_schema);
                eParms.setListModel(listModel);
                eParms.setName("UNLOAD");
                eParms.setTargetFormat(_targetFormat);
                eParms.setSaveAs(_filename);
                eParms.setSaveAsType(1);

                eParms.setServiceType(ExportServiceType.STANDARD);
                // Timing logs follow the session's timing setting.
                eParms.isLogTimings(ctx.getTiming());
                // Runs the export without a GUI, with its log going to the session's output stream
                // and the error log display turned off.
                IToolRunMode tRunMode = new ExportToolRunModeCL();
                tRunMode.setRunMode(IToolRunMode.RunMode.NO_GUI);
                tRunMode.setParms(eParms);
                tRunMode.setEncoding(ctx.getEncoding());
                tRunMode.setLineTerminator(System.getProperty("line.separator"));
                tRunMode.isShowELog(false);
                tRunMode.setToolLogger(new ToolLogger(ctx.getOutputStream()));
                eParms.setToolRunMode(tRunMode);
                
                ExportCL export = new ExportCL();
                ExitCode exitCode = export.run(eParms);
                // Warning, error and severe exit codes each print their own message; any other
                // exit code prints nothing more.
                if(exitCode == ExitCode.EXIT_WARNING) {
                   ctx.write(ExportResources.get("EXIT_WARNING_UNLOAD") + NL);
                } else if(exitCode == ExitCode.EXIT_ERROR ){
                    ctx.write(ExportResources.get("EXIT_ERROR_UNLOAD") + NL);
                } else if(exitCode == ExitCode.EXIT_SEVERE) {
                    ctx.write(ExportResources.get("EXIT_SEVERE_UNLOAD") + NL);
                } 
                return true;
            }
        } catch (Exception e) {
            String msg = e.getLocalizedMessage();
            ctx.write(msg + NL);
            Logger.getLogger(this.getClass().getName()).log(Level.SEVERE, msg);            
        }
        return true;
    }

    @SuppressWarnings("unchecked")
	private boolean configureCloudStorage(ScriptRunnerContext ctx, String format, String qualifier) throws Exception {
        boolean isValid = true;
        if (format.equals("loader")) {
            ctx.write(MessageFormat.format(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("CS_FORMAT_NS"), format) + NL);
            return false;
        }
        _qualifier = qualifier;

        _csProps = (Map<String, Object>) ctx.getProperty("cloud.storage");
        CloudStorageUrl csUrl = null;
        if (_csProps == null) {
            _csProps = new HashMap<String, Object>();
        } else { 
            csUrl = (CloudStorageUrl) _csProps.get("cloud_url");
            // The stored qualifier is removed from the session's map and put back later as this
            // run's qualifier, so one from an earlier run does not stay when the location turns
            // out to be invalid.
            _csProps.remove("qualifier");
        }
        try {
            if (_qualifier != null && !_qualifier.isBlank()) {
                if (csUrl == null) {
                    _cloudStorageUrl = new CloudStorageUrl(_qualifier);
                } else {
                    // local prompts override any config for setup
                    _cloudStorageUrl = new CloudStorageUrl(csUrl.getFinalUrl());
                    _cloudStorageUrl.qualifiedUrl(_qualifier);
                }
            } else if (csUrl != null) {
                _cloudStorageUrl = new CloudStorageUrl(csUrl.getFinalUrl());
            }
        } catch (Exception e) {
            String msg = e.getLocalizedMessage();
            ctx.write(MessageFormat.format(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("CS_INVALID_CS"), msg) + NL);
            isValid = false;
        }

        // The cloud settings, the qualifier and the resolved target URL are echoed before
        // validation so the user sees what was used.
        ctx.write(NL);
        CloudStorageCommand.showParms(ctx, _csProps);
        if (_qualifier != null) {
            ctx.write(MessageFormat.format(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("CS_QUALIFIER"), _qualifier) + NL);
        }
        if (_cloudStorageUrl != null) {
            ctx.write(MessageFormat.format(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("CS_TARGET"), _cloudStorageUrl.getFinalUrl()) + NL);
        } else {
            ctx.write(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("CS_NO_OBJECT") + NL);
            isValid = false;
        }
        // Reads the profile through _ctx, which handleEvent sets before it calls this method.
        String profile = (String) _ctx.getProperty(OCI_PROFILE_NAME);
        if (isValid) {
            try {
                // The URL must validate as a bucket; on failure a message is written and false is
                // returned, although the target format below is still switched to cloud storage.
                _cloudStorageUrl.validateUrlAsBucket();
            } catch (Exception e) {
                String msg = e.getLocalizedMessage();
                ctx.write(MessageFormat.format(oracle.dbtools.raptor.newscriptrunner.commands.Messages.getString("CS_INVALID_CS"), msg) + NL);
                isValid = false;
            }

            _targetFormat.isCloudStorage(true); 
            _targetFormat.setCloudStorageAuth(profile);
            if (_csProps != null)
                _csProps.put("qualifier", _qualifier);
            // The cloud URL replaces the directory path as the save-as target.
            _targetFormat.setSaveAs(_cloudStorageUrl.getFinalUrl().toString());
            _targetFormat.setCloudStorageProps(_csProps);
        }

        return isValid;
    }

    private boolean validateFile() {
        // Result values 1 and 2 from the directory check mean failure; any other value accepts the
        // directory.
        int valResult = _targetFormat.validateSaveAsDir(null, true);
        switch (valResult ) {
            case 1:
            case 2:
                return false;
        }
        return true;
    }

    /**
     * Fills _schema and _table from the tokens and always returns true.
     */
    private boolean setTable(List<LexerToken> objectNameTokens) {    
        _schema = this.getObjectOwner(objectNameTokens);
        _table = this.getObjectName(objectNameTokens);
        return true;
    }

    /**
     * One token gives the table name, three tokens give the third token, and any other count gives
     * an empty name.
     */
    private String getObjectName(List<LexerToken> objectNameTokens) {
        if (objectNameTokens.size() == 1) {
            return DbObjNames.handleMixedCase(objectNameTokens.get(0).content.toString());
        }
        if (objectNameTokens.size() == 3) {
            return DbObjNames.handleMixedCase(objectNameTokens.get(2).content.toString());
        }
        return "";
    }

    /**
     * Only a three-token name yields an owner (its first token); any other count gives an empty
     * string, which handleEvent replaces with the connection's schema.
     */
    private String getObjectOwner(List<LexerToken> objectNameTokens) {
        if (objectNameTokens.size() == 1) {
            return "";
        }
        if (objectNameTokens.size() == 3) {
            return DbObjNames.handleMixedCase(objectNameTokens.get(0).content.toString());
        }
        return "";
    }
    
    /**
     * Builds the locale from user.language and user.country, falling back to en and US for each
     * one that is missing or blank; user.language=fr with a blank user.country gives fr_US.
     */
    private static Locale getLocale() {
        String lang = DEFAULT_LANG;
        String country = DEFAULT_COUNTRY;
        if (System.getProperty("user.language") != null && !System.getProperty("user.language").trim().equals("")) {
            lang = System.getProperty("user.language");
        }
        if (System.getProperty("user.country") != null && !System.getProperty("user.country").trim().equals("")) {
            country = System.getProperty("user.country");
        }
        
        return new Locale(lang, country);
    }


    /**
     * Grammar symbols; getHelpId prefixes "UNLOAD_" to the inherited help id of every symbol
     * except UNLOAD and UNLOAD_SYNTAX, which keep the inherited id.
     */
    enum Symbol implements Id { UNLOAD, UNLOAD_SYNTAX, TABLE_NAME, DESTINATION, 
      DIRECTORY_DESTINATION, DIRECTORY_NAME, CLOUD_STORAGE_DESTINATION, CLOUD_STORAGE, QUALIFIER;
  
        
      @Override public String getHelpId() {
          if(this == UNLOAD || this == UNLOAD_SYNTAX) {
              return Id.super.getHelpId();
          }
    
          return "UNLOAD_" +  Id.super.getHelpId();
      }

    }

    /**
     * Which destination clause was matched; handleEvent switches on it.
     */
    enum DestinationType { 
        DIRECTORY, CLOUD_STORAGE; 
    }

    /**
     * Immutable result of the UNLOAD_SYNTAX rule; the destination may be null, which handleEvent
     * checks for.
     */
    static final class UnloadArguments {
        private final String tableName;
        private final UnloadDestination destination;

        private UnloadArguments(String tableName, UnloadDestination destination) {
            this.tableName = tableName;
            this.destination = destination;
        }

        String getTableName() {
            return tableName;
        }

        UnloadDestination getDestination() {
            return destination;
        }
    }

    /**
     * Immutable destination holding a directory name or a cloud qualifier; the qualifier part is
     * optional in the grammar.
     */
    static final class UnloadDestination {
        private final DestinationType type;
        private final String value;

        private UnloadDestination(DestinationType type, String value) {
            this.type = type;
            this.value = value;
        }

        static UnloadDestination directory(String directoryName) {
            return new UnloadDestination(DestinationType.DIRECTORY, directoryName);
        }

        static UnloadDestination cloudStorage(String qualifier) {
            return new UnloadDestination(DestinationType.CLOUD_STORAGE, qualifier);
        }

        DestinationType getType() {
            return type;
        }

        String getValue() {
            return value;
        }
    }

    /**
     * Table-name completer that returns nothing without a current connection and turns any runtime
     * failure into an empty list, so a completion error does not interrupt typing.
     */
    private static final class TableCompleter implements SemanticCompleter {
        private final ObjectCompleter objectCompleter = new ObjectCompleter();

        @Override
        public List<CompletionItem> complete(String prefix, ScriptRunnerContext ctx, Map<String, Object> transformedOptionsMap) {
            if (ctx == null || ctx.getCurrentConnection() == null) {
                return Collections.emptyList();
            }

            try {
                return objectCompleter.complete(prefix, ctx, transformedOptionsMap);
            } catch (RuntimeException e) {
                return Collections.emptyList();
            }
        }
    }

    /**
     * Grammar: UNLOAD, an optional TABLE word, a required table name, then an optional
     * destination. The destination is either DIRECTORY or DIR with a required directory name, or
     * one of CLOUDSTORAGE, CS, CLOUD_STORAGE or LIST with an optional qualifier. The flattened
     * destination rules pass up the UnloadDestination built by their lambdas.
     */
    @Override protected Type createType() {
        @SuppressWarnings("deprecation")
        Type type = Factory.type(Symbol.UNLOAD).set(
            Factory.grammar().dataType(UnloadArguments.class).required().add(
                Factory.rule(Symbol.UNLOAD_SYNTAX).eq(Factory.seq(
                    (nodes, context, environment) -> unloadArguments(nodes, context, environment),
                    Factory.qmark(Factory.word(TABLE).helpId("UNLOAD_TABLE")),
                    Factory.literal(Symbol.TABLE_NAME.getName())
                        .contiguous().required()
                        .completer(new TableCompleter())
                        .helpId(Symbol.TABLE_NAME.getHelpId()),
                    Factory.qmark(Factory.ref(Symbol.DESTINATION)))))
                .add(Factory.rule(Symbol.DESTINATION).flattened()
                     .eq(Factory.choice(Factory.ref(Symbol.DIRECTORY_DESTINATION), Factory.ref(Symbol.CLOUD_STORAGE_DESTINATION))))
                .add(Factory.rule(Symbol.DIRECTORY_DESTINATION).flattened()
                     .eq(Factory.seq(
                          (nodes, context, environment) -> directoryDestination(nodes, context, environment),
                          Factory.choice(Factory.word(DIRECTORY).helpId("UNLOAD_DIRECTORY"), Factory.word(DIR).helpId("UNLOAD_DIR")),
                          Factory.literal(Symbol.DIRECTORY_NAME.getName()).contiguous().required()
                            .completer(new DirectoryCompleter()).helpId(Symbol.DIRECTORY_NAME.getHelpId()))))
                .add(Factory.rule(Symbol.CLOUD_STORAGE_DESTINATION).flattened()
                     .eq(Factory.seq(
                         (nodes, context, environment) -> cloudStorageDestination(nodes, context, environment),
                         Factory.choice(Factory.word(CLOUDSTORAGE).helpId("UNLOAD_CLOUDSTORAGE"),
                             Factory.word(CS).helpId("UNLOAD_CS"),
                             Factory.word(CLOUD_STORAGE).helpId("UNLOAD_CLOUD_STORAGE"),
                             Factory.word(LIST).helpId("UNLOAD_LIST")),
                             Factory.qmark(Factory.literal(Symbol.QUALIFIER.getName()).contiguous().required()
                                     .helpId(Symbol.QUALIFIER.getHelpId())))))
                .build())
            .build();
  
        return type;
    }    
    
    /**
     * Node positions follow the sequence: 0 is the optional TABLE word, 1 the table name, 2 the
     * optional destination.
     */
    private static UnloadArguments unloadArguments(List<Node> nodes, TransformContext context, Environment environment) {
        return new UnloadArguments((String) nodes.get(1).getValue(), (UnloadDestination) nodes.get(2).getValue());
    }
    
    /**
     * Node 0 is the DIRECTORY or DIR keyword, and node 1 is the directory name.
     */
    private static UnloadDestination directoryDestination(List<Node> nodes, TransformContext context, Environment environment) {
        return UnloadDestination.directory((String) nodes.get(1).getValue());
    }

    /**
     * Node 0 is the cloud keyword, and node 1 is the optional qualifier.
     */
    private static UnloadDestination cloudStorageDestination(List<Node> nodes, TransformContext context, Environment environment) {
        return UnloadDestination.cloudStorage((String) nodes.get(1).getValue());
    }

    /**
     * No setup or teardown is done around command execution.
     */
    @Override
    public void beginEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {}

    @Override
    public void endEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd) {}

    @Override
    public String[] getShowAliases() {
         // The only SHOW alias is the command name UNLOAD.
         return new String[] {getCommand()};
    }

    @Override
    public boolean needsDatabase() {
        // Reports that no database is needed while needsConnection reports that a connection is;
        // handleEvent itself returns false when the connection is null.
        return false;
    }

    @Override
    public boolean inShowAll() {
        // UNLOAD is left out of SHOW ALL output.
        return false;
    }

    @Override
    public boolean needsConnection() {
        return true;
    }
}
