/*
 * Builds the JDBC call that exports one OAuth client as a CLOB by filling the placeholders of the
 * inherited PL/SQL block template. The constructor hands the item name to the parent and copies
 * the schema-name and runnable-as-admin options from the parsed command. getCallableStatement then
 * picks the ORDS package from the schema name, builds the named-parameter list for that package
 * and prepares the statement.
 */
package oracle.dbtools.extension.rest;

import java.sql.CallableStatement;
import java.sql.SQLException;

import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleTypes;

public class RestExportClientCall extends RestExportCall {

    String schemaName;
    Boolean runnableAsAdmin;
    ParsedCommand parsedCommand;
    private static final String EXPORT_FUNCTION_NAME = "EXPORT_OAUTH_CLIENT";
    
    public RestExportClientCall(ParsedCommand command) {
        super(ORDSItemType.CLIENT, (String) command.getParameterValue(RestOptions.Symbol.ITEM_NAME));
        parsedCommand = command;
        setCommandOptions(parsedCommand);
    }
    
    @Override
    public CallableStatement getCallableStatement(OracleConnection conn) throws SQLException {
        String plSqlCode = super.getPLSQL_CODE_BLOCK_CALL();
        /* Replace the placeholders of the PL/SQL block from the super class with the current context. */
        plSqlCode = plSqlCode.replace(":PACKAGE_FUNCTION", EXPORT_FUNCTION_NAME);
        super.getOrdsItemName();
        // An empty schema name, which is the option's default, selects the public package; any
        // other value selects the admin package, which also receives the schema and run-as flag.
        ORDSExportPackage ordsExportPackage = "".equals(this.schemaName) ? ORDSExportPackage.PUBLIC : ORDSExportPackage.ADMIN;
        plSqlCode = plSqlCode.replace(":ORDS_PACKAGE", ordsExportPackage.getString());        
        plSqlCode = plSqlCode.replace(":PARAMETERS", constructParameters(ordsExportPackage));
        CallableStatement stmt = conn.prepareCall(plSqlCode);
        // Index 1 is registered as a CLOB out parameter, so the template's first bind is expected
        // to receive the exported document.
        stmt.registerOutParameter(1, OracleTypes.CLOB);
        return stmt;
    }

    private String constructParameters(ORDSExportPackage ordsExportPackage) {
        // Single quotes are doubled so the name stays one PL/SQL string literal: a client named
        // O'Hara is passed as p_client_name => 'O''Hara'.
        StringBuilder baseParameters = new StringBuilder("p_client_name => '"
                                        + String.valueOf(super.getOrdsItemName()).replace("'", "''") + "', " +
                                        "p_include_security_definitions => true");
        StringBuilder parameters = new StringBuilder(baseParameters);
        if(ordsExportPackage.equals(ORDSExportPackage.ADMIN)) {
            parameters.append(", p_schema => '" + String.valueOf(schemaName).replace("'", "''") + "'");
            // The Boolean is appended as its text, true or false, which PL/SQL reads as a boolean
            // literal.
            parameters.append(", p_runnable_as_admin => " + runnableAsAdmin);
        }
        return parameters.toString();
    }

    private void setCommandOptions(ParsedCommand parsedCommand) {
        schemaName = (String) parsedCommand.getOptionValue(RestOptions.Symbol.SCHEMA_NAME);
        runnableAsAdmin = (Boolean) parsedCommand.getOptionValue(RestOptions.Symbol.RUNNABLE_AS_ADMIN);
    }

}
