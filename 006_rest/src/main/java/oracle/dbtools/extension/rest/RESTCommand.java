/*
 * Implements the SQLcl REST command: the parsed command id picks one action, and every action
 * writes its output or an error message to the script context. Schema, client and package-based
 * module exports run ORDS PL/SQL export packages through ORDSExportWrapper. A plain module export
 * instead builds the script in Java from RESTExtractor data through RestExport. The listing
 * actions query ORDS views and print the rows with the SQL*Plus formatter, and import reads a JSON
 * file and hands it to SwaggerImport. handleEvent catches the exceptions raised by any action and
 * turns them into messages.
 */
package oracle.dbtools.extension.rest;

import jakarta.json.stream.JsonParsingException;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.db.SQLPLUSCmdFormatter;
import oracle.dbtools.extension.SQLCLService;
import oracle.dbtools.extension.rest.exceptions.ModuleNotFoundException;
import oracle.dbtools.extension.rest.exceptions.ModuleSearchOrigin;
import oracle.dbtools.extension.rest.exceptions.OrdsNotInstalledOrLackOfPrivilegesException;
import oracle.dbtools.extension.rest.exceptions.RestCallException;
import oracle.dbtools.extension.rest.exceptions.UnknownRestCallException;
import oracle.dbtools.raptor.newscriptrunner.CommandListener;
import oracle.dbtools.raptor.newscriptrunner.ISQLCommand;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.util.command.ParsedCommandListener;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Id;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.dbtools.raptor.newscriptrunner.util.parser.Type;
import oracle.dbtools.rest.export.RestExport;
import oracle.dbtools.rest.model.RestModule;
import oracle.dbtools.rest.model.RestPrivilege;
import oracle.dbtools.rest.model.RestSchema;
import oracle.dbtools.rest.swagger.SwaggerImport;
import oracle.dbtools.util.Logger;
import oracle.jdbc.OracleConnection;

/**
 * Main entry point for the REST command.
 */
public class RESTCommand extends ParsedCommandListener implements SQLCLService {

    private static final String ALL_PRIVS_QUERY = "select NAME, LABEL, DESCRIPTION, COMMENTS from USER_ORDS_PRIVILEGES where schema_id > 1000";
    /**
     * Reads the ORDS_METADATA tables directly and leaves out the metadata schema itself.
     * listAllSchemas falls back to the user view when these tables are not visible.
     */
    private static final String SYS_SCHEMAS_QUERY = "select s.PARSING_SCHEMA, m.PATTERN, s.STATUS  from ORDS_METADATA.ORDS_SCHEMAS s, ORDS_METADATA.ORDS_URL_MAPPINGS m where s.url_mapping_id = m.id and S.PARSING_SCHEMA <> 'ORDS_METADATA'";
    private static final String ALL_SCHEMAS_QUERY = "select PARSING_SCHEMA, PATTERN, STATUS from USER_ORDS_SCHEMAS";
    private static final String ALL_MODULES_QUERY = "select NAME, URI_PREFIX PREFIX, STATUS, ITEMS_PER_PAGE from USER_ORDS_MODULES";
    /**
     * Before use, ':SCHEMA' is replaced by a bind marker and the whole query is then uppercased,
     * so the literal placeholder is never executed.
     */
    private String ALL_MODULES_ADMIN_QUERY = "select s.parsing_schema AS schema , m.name, m.uri_prefix, m.status, m.items_per_page from dba_ords_modules m left join dba_ords_schemas s on m.schema_id = s.id\n"
            + "where s.parsing_schema = ':SCHEMA'";
    private String ALL_PRIVS_ADMIN_QUERY = "select s.parsing_schema AS schema , p.name, p.label, p.description, p.comments from dba_ords_privileges p left join dba_ords_schemas s on p.schema_id = s.id\n"
            + "where s.parsing_schema = ':SCHEMA'";
    private static final String ALL_CLIENTS_QUERY = "select NAME, DESCRIPTION from USER_ORDS_CLIENTS";
    /**
     * Because listAllClients uppercases the whole query, this quoted alias appears as -SCHEMA-NAME
     * in the output heading.
     */
    private static final String ALL_CLIENTS_ADMIN_QUERY = "select s.parsing_schema AS \"-schema-name\", c.name, c.description from dba_ords_clients c left join dba_ords_schemas s on c.schema_id = s.id\n"
            + "where s.parsing_schema = ':SCHEMA'";

    /**
     * The command keyword, also passed to getHelp for the usage text printed when no action
     * matches.
     */
    private static final String CMD = "REST";
    
    /**
     * Handle the event after the REST command was invoked.
     */
    @Override
    protected boolean handleEvent(Connection conn, ScriptRunnerContext ctx, ISQLCommand cmd,
            ParsedCommand parsedCommand) {
        // Every path returns true, so the command is reported as handled even when it fails.
        // Errors reach the user only as printed messages, and an IOException is only logged.
        try {
            Id commandId = parsedCommand.getType().getId();

            // Checked before any cast, since each action needs a live connection and most cast it
            // to OracleConnection.
            if (null == conn) {
                ctx.writeln(RestMessages.get("Not_connected"));
				return true;
            }

            String generated = "";
    		
            // Each branch compares the command id by identity with a RestOptions symbol, and the
            // first match runs and returns.
            if (RestOptions.Symbol.SCHEMA == commandId) {
                generated    = handleExportSchema((OracleConnection) conn, parsedCommand);
                ctx.writeln(generated);    
                return true;
            }
            
            /*
             * If the export type is "module" (where only the name/prefix is specified, no package names)
             * then pipe the code generation using java code, otherwise
             * use PL/SQL to generate code. 
             */
            if (RestOptions.Symbol.EXPORT == commandId) {
                // The value may be a module name or a URI prefix. A ModuleNotFoundException from
                // this path is turned into a message by its search origin in the catch below.
                String moduleNameOrPrefix = (String) parsedCommand.getParameterValue(RestOptions.Symbol.ITEM_NAME);
                generated = handleExportModule((OracleConnection) conn, moduleNameOrPrefix);
                ctx.writeln(generated);
                return true;
            }

            if (RestOptions.Symbol.IMPORT == commandId) {
                // A missing path arrives as null, and handleImport reports it.
                String file = (String) parsedCommand.getParameterValue(RestOptions.Symbol.JSON_FILE_PATH);
                handleImport(file, ctx);
                return true;
            }

            if (RestOptions.Symbol.MODULES == commandId) {
                listAllModules(conn, ctx, parsedCommand);
                return true;
            }

            if (RestOptions.Symbol.PRIVILEGES == commandId) {
                listAllPrivs(conn, ctx, parsedCommand);
                return true;
            }

            if (RestOptions.Symbol.SCHEMAS == commandId) {
                listAllSchemas(conn, ctx);
                return true;
            }
            
            // Unlike EXPORT, this goes through the PL/SQL export package, with parameters taken
            // from the parsed command.
            if (RestOptions.Symbol.MODULE == commandId) {
                generated       = handleExportModuleWithPackages((OracleConnection) conn, parsedCommand);
                ctx.writeln(generated);
                return true;
            }
            
            if (RestOptions.Symbol.CLIENTS == commandId) {
                listAllClients(conn, ctx, parsedCommand);
                return true;
            }
            
            if (RestOptions.Symbol.CLIENT == commandId) {
                generated    = handleExportClient((OracleConnection) conn, parsedCommand);
                ctx.writeln(generated);    
                return true;
            }
            
            // No symbol matched, so the REST help text is printed, or just a newline if there is
            // none.
            ctx.write(getHelp(ctx, CMD).orElse("")+"\n");
            
            return true;
        } catch (SQLException e) {
            // Error 942 reaching this catch is reported as ORDS not being installed.
            if (e.getErrorCode() == 942) {
                ctx.writeln(RestMessages.getString("Ords_not_installed"));
                return true;
            } else {
                // Other SQL errors are logged at finest level with their stack trace and shown to
                // the user with their message.
                Logger.finest(getClass(), e.getLocalizedMessage(), e);
                ctx.writeln(RestMessages.format(RestMessages.getString("Other_Error"), e.getMessage()));
                return true;
            }
        } catch (IllegalStateException e) {
            ctx.writeln(e.getMessage());
            return true;
        } catch (IOException ioException) {
            // Only logged: nothing is written to the user, so an I/O failure produces no output.
            Logger.finest(getClass(), ioException.getLocalizedMessage(), ioException);
            return true;
        } catch (ModuleNotFoundException notFound) {
            ModuleSearchOrigin origin = notFound.getOrigin();
            // Origins are compared by enum name. For example, PATH with the path "/" prints the
            // empty-prefix message, and any other path prints the generic not-found message.
            if (origin.name().equals(ModuleSearchOrigin.ALL.name())) {
                ctx.writeln(RestMessages.getString("No_module_generic"));
                return true;
            }
            if (origin.name().equals(ModuleSearchOrigin.NAME.name())) {
                ctx.writeln(RestMessages.format("Module_named_error", notFound.getModuleName()));
                return true;
            }
            if (origin.name().equals(ModuleSearchOrigin.PATH.name())) {
                if ("/".equals(notFound.getModulePath())) {
                    ctx.writeln(RestMessages.getString("No_module_empty_prefix"));
                    return true;
                }
                ctx.writeln(RestMessages.getString("No_module_found"));
                return true;
            }
            // Reached only for an origin other than ALL, NAME and PATH.
            ctx.writeln(RestMessages.getString("Unknown_module_origin"));
            return true;
        } catch (RestCallException e) {
            ctx.writeln(e.getMessage());
            return true;
        }
    }

    /**
     * The file contents go to SwaggerImport as one string, and its result text is printed. Invalid
     * JSON yields the Json_invalid message; a missing file is reported by readFile, which then
     * returns null and ends the import.
     */
    private boolean handleImport(String filename, ScriptRunnerContext ctx) {
        if (filename == null) {
            ctx.writeln(RestMessages.getString("File_required"));
            return true;
        }
        try {
            String contents = readFile(filename, ctx);
            if (contents == null)
                return true;
            SwaggerImport importer = new SwaggerImport();
            String result = importer.importSwagger(contents);
            ctx.writeln(result);
            return true;
        } catch (IOException ioException) {
            Logger.finest(getClass(), ioException.getLocalizedMessage(), ioException);
            return true;
        } catch (JsonParsingException e) {
            ctx.writeln(RestMessages.getString("Json_invalid"));
            return true;
        }
    }
    
    private String handleExportSchema(OracleConnection conn, ParsedCommand command) throws RestCallException {
        RestExportCall exportSchema   = new RestExportSchemaCall(command);
        return ORDSExportWrapper.executeExport(exportSchema, conn); 
    }
    
    /**
     * Builds the export in Java: RESTExtractor collects the schema, modules, roles and privileges,
     * and RestExport renders them as a script with SQLcl named as the generating tool.
     */
    private String handleExportModule(OracleConnection conn, String restItemName) throws SQLException, IOException, ModuleNotFoundException {
        RESTExtractor caller = new RESTExtractor();
        RESTExtractor.ExportEntity result = caller.getExport(conn, restItemName);

        String schemaName = "";
        String ordsVersion = "";
        // If the result has no schema, the header gets an empty schema name and ORDS version, and
        // the null schema is still passed to the exporter.
        if (result.schema != null) {
            schemaName = result.schema.getSchemaName();
            ordsVersion = result.schema.getOrdsSchemaVersion();
        }
        RestExport restExport = new RestExport("SQLcl", RestMessages.getString("SQLclVersion.VERSION"), schemaName, ordsVersion);
        RestSchema schema = result.schema;
        List<RestModule> modules = result.modules;
        List<RestPrivilege> privileges = new ArrayList<RestPrivilege>();
        // Roles and privileges are copied into lists for the exporter. The privileges come from
        // the values of the extractor's map, in that map's iteration order.
        List<String> rolesToCreate = new ArrayList<String>(result.rolesToCreate);
        privileges.addAll(result.privileges.values());
        return restExport.exportModulesRolesPrivileges(schema, modules, rolesToCreate, privileges);
    }
    
    private String handleExportModuleWithPackages(OracleConnection conn, ParsedCommand command) throws RestCallException {
        RestExportCall exportModule = new RestExportModuleCall(command);
        return ORDSExportWrapper.executeExport(exportModule, conn); 
    }
    
    private String handleExportClient(OracleConnection conn, ParsedCommand command) throws RestCallException {
        RestExportCall exportClient   = new RestExportClientCall(command);
        return ORDSExportWrapper.executeExport(exportClient, conn); 
    }

    /**
     * Prints File_not_exists and returns null when the path does not exist. Otherwise it reads the
     * file as UTF-8 and joins the lines with no separator, so line breaks are dropped; for
     * example, the lines { and "a":1} become {"a":1}.
     */
    private String readFile(String fileName, ScriptRunnerContext ctx) throws IOException {
        Path file = Paths.get(fileName);
        boolean fileExists = Files.exists(file);
        if (!fileExists) {
            ctx.writeln(RestMessages.format("File_not_exists", fileName));
            return null;
        }

        List<String> readLines = Files.readAllLines(file);
        StringBuilder contents = new StringBuilder();
        for (String line : readLines) {
            contents.append(line);
        }
        return contents.toString();
    }

    private void listAllModules(Connection conn, ScriptRunnerContext ctx, ParsedCommand command) throws RestCallException, IOException {
        try {
            OracleConnection ocon = (OracleConnection) conn;
            PreparedStatement stmt;
            // An empty schema option selects the user's own modules; any other value selects the
            // admin query over the DBA views for that schema.
            if ("".equals(command.getOptionValue(RestOptions.Symbol.SCHEMA_NAME))) {
                stmt = ocon.prepareStatement(ALL_MODULES_QUERY);
            } else {
                // The schema name becomes a bind value, uppercased to match stored names; for
                // example, hr binds as HR.
                String query = ALL_MODULES_ADMIN_QUERY.replace("':SCHEMA'", "?").toUpperCase();
                stmt = ocon.prepareStatement(query);
                stmt.setString(1, command.getOptionValue(RestOptions.Symbol.SCHEMA_NAME).toString().toUpperCase());
            }
            executeGenericCall(ctx, stmt);
        } catch (SQLException e) {
            // Error 942 becomes the not-installed-or-no-privileges error; any other SQL error is
            // wrapped as an unknown REST call error.
            if (e.getErrorCode() == 942) {
                throw new OrdsNotInstalledOrLackOfPrivilegesException();
            }
            throw new UnknownRestCallException(e);
        }
    }

    /**
     * Tries the ORDS_METADATA tables first and, on error 942, retries with the user-scoped view. A
     * 942 from the retry as well is reported as ORDS not installed or lacking privileges.
     */
    private void listAllSchemas(Connection conn, ScriptRunnerContext ctx) throws RestCallException, IOException {
        OracleConnection ocon = (OracleConnection) conn;
        try {
            PreparedStatement stmt = ocon.prepareStatement(SYS_SCHEMAS_QUERY);
            executeGenericCall(ctx, stmt);
        } catch (SQLException e) {
            if (e.getErrorCode() == 942) {
                try {
                    PreparedStatement stmt = ocon.prepareStatement(ALL_SCHEMAS_QUERY);
                    executeGenericCall(ctx, stmt);
                } catch (SQLException ex) {
                    if (ex.getErrorCode() == 942) {
                        throw new OrdsNotInstalledOrLackOfPrivilegesException();
                    }
                    throw new UnknownRestCallException(ex);
                }
            }
        }
    }

    /**
     * Same flow as listAllModules, run against the privilege views, including the empty-option
     * check and the uppercased schema bind.
     */
    private void listAllPrivs(Connection conn, ScriptRunnerContext ctx, ParsedCommand command) throws RestCallException, IOException {
        try {
            OracleConnection ocon = (OracleConnection) conn;
            PreparedStatement stmt;
            if ("".equals(command.getOptionValue(RestOptions.Symbol.SCHEMA_NAME))) {
                stmt = ocon.prepareStatement(ALL_PRIVS_QUERY);
            } else {
                String query = ALL_PRIVS_ADMIN_QUERY.replace("':SCHEMA'", "?").toUpperCase();
                stmt = ocon.prepareStatement(query);
                stmt.setString(1, command.getOptionValue(RestOptions.Symbol.SCHEMA_NAME).toString().toUpperCase());
            }
            executeGenericCall(ctx, stmt);
        } catch (SQLException e) {
            if (e.getErrorCode() == 942) {
                throw new OrdsNotInstalledOrLackOfPrivilegesException();
            }
            throw new UnknownRestCallException(e);
        }
    }
    
    /**
     * Same flow as listAllModules, run against the client views; the admin variant adds the schema
     * column described at the query.
     */
    private void listAllClients(Connection conn, ScriptRunnerContext ctx, ParsedCommand command) throws RestCallException, IOException {
        try {
            OracleConnection ocon = (OracleConnection) conn;
            PreparedStatement stmt;
            if ("".equals(command.getOptionValue(RestOptions.Symbol.SCHEMA_NAME))) {
                stmt = ocon.prepareStatement(ALL_CLIENTS_QUERY);
            } else {
                String query = ALL_CLIENTS_ADMIN_QUERY.replace("':SCHEMA'", "?").toUpperCase();
                stmt = ocon.prepareStatement(query);
                stmt.setString(1, command.getOptionValue(RestOptions.Symbol.SCHEMA_NAME).toString().toUpperCase());
            }
            executeGenericCall(ctx, stmt);
        } catch (SQLException e) {
            if (e.getErrorCode() == 942) {
                throw new OrdsNotInstalledOrLackOfPrivilegesException();
            }
            throw new UnknownRestCallException(e);
        }
    }

    /**
     * Runs the query and prints the rows in SQL*Plus format, with column widths shrunk to the
     * data, to the context's output stream.
     */
    private void executeGenericCall(ScriptRunnerContext ctx, PreparedStatement statement) throws SQLException, IOException {
        ResultSet result = statement.executeQuery();
        SQLPLUSCmdFormatter formatter = new SQLPLUSCmdFormatter(ctx);
        formatter.rset2sqlplusShrinkToSize(result, ctx.getBaseConnection(), ctx.getOutputStream());
    }
    
    /**
     * Splits on whitespace outside quotes. A quoted run keeps its quote characters and joins any
     * text next to it, so ab"c d" is one argument, ab"c d".
     */
    @Override
    protected boolean splitArgs(String commandline, ArrayList<String> args) {

        final int lineLength = commandline.length();
        final int terminalIndex = lineLength - 1;
        char nullChar = '\0';
        char doubleQuote = '"';
        char singleQuote = '\'';
        StringBuilder arg = new StringBuilder();
        StringBuilder quoted = new StringBuilder();
        char quoteChar = nullChar;

        for (int i = 0; i < lineLength; i++) {
            char ch = commandline.charAt(i);
            // Inside a quote, characters collect in quoted until the matching quote arrives, and
            // only then is the run appended to arg.
            if (quoteChar != nullChar) {
                quoted.append(ch);
                if (ch == quoteChar) {
                    arg.append(quoted);
                    quoted = new StringBuilder();
                    quoteChar = nullChar;
                }
            } else if (ch == doubleQuote || ch == singleQuote) {
                quoted.append(ch);
                quoteChar = ch;
            } else {
                if (Character.isWhitespace(ch)) {
                    if (arg.length() > 0) {
                        args.add(arg.toString());
                        arg = new StringBuilder();
                    }
                } else {
                    arg.append(ch);
                }
            }
            // For an unclosed quote at the end of the line, a lone quote character goes into arg
            // and i rewinds, so scanning restarts just after the opening quote as unquoted text.
            // For example, a 'b c gives a, 'b and c.
            if ((i == terminalIndex) && (quoteChar != nullChar)) {
                arg.append(quoteChar);
                i = i - (quoted.length() - 1);
                quoted = new StringBuilder();
                quoteChar = nullChar;
            }
        }

        // Flushes the last argument, since inside the loop an argument is added only when
        // whitespace follows it.
        if (arg.length() > 0) {
            args.add(arg.toString());
        }
        return true;
    }

    @Override
    protected Type createType() {
        return RestOptions.commandType;
    }

    @Override
    public String getCommand() {
        // Returns REST; CMD is already uppercase.
        return CMD.toUpperCase();
    }

    @Override
    public String getDescription() {
        return RestMessages.getString("Rest_Description");
    }

    @Override
    public Class<? extends CommandListener> getCommandListener() {
        // Reports this class as the command listener class for the service.
        return this.getClass();
    }

    @Override
    public String getExtensionDescription() {
        return RestMessages.getString("Rest_Description");
    }

    @Override
    public String getExtensionName() {
        return RestMessages.getString("Extension_Name");
    }

    /**
     * The extension version comes from the same message key that handleExportModule puts in export
     * headers.
     */
    @Override
    public String getExtensionVersion() {
        return RestMessages.getString("SQLclVersion.VERSION");
    }

}
