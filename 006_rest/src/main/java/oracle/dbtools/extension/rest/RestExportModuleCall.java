/*
 * Builds the JDBC call that exports one REST module, given either the module's name or its URI
 * prefix. getCallableStatement picks the public or admin package from the schema-name option. When
 * the item looks like a prefix, it first queries the module views on the same connection to turn
 * the prefix into a name. It then fills the inherited PL/SQL template and registers a CLOB out
 * parameter. The schema name read at construction drives the package choice, the lookup query and
 * the parameter list.
 */
package oracle.dbtools.extension.rest;

import java.sql.CallableStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleTypes;

public class RestExportModuleCall extends RestExportCall {
    
    ParsedCommand parsedCommand;
    /**
     * Starts false, but setCommandOptions overwrites it with the parsed option, whose default is
     * FALSE.
     */
    Boolean runnable_as_admin = false;
    String schemaName = null;
    private static final String EXPORT_FUNCTION_NAME = "EXPORT_MODULE";
    
    public RestExportModuleCall(ParsedCommand parsedCommand) {
        super(ORDSItemType.MODULE, (String) parsedCommand.getParameterValue(RestOptions.Symbol.ITEM_NAME));
        this.parsedCommand = parsedCommand;
        setCommandOptions(parsedCommand);
    }

    @Override
    public CallableStatement getCallableStatement(OracleConnection conn) throws SQLException {
        String plSqlCode = super.getPLSQL_CODE_BLOCK_CALL();
        plSqlCode = plSqlCode.replace(":PACKAGE_FUNCTION", EXPORT_FUNCTION_NAME);
        String moduleName = (String) parsedCommand.getParameterValue(RestOptions.Symbol.ITEM_NAME);
        // Same rule as the other export calls: the empty default means the public package, any
        // given schema means the admin package.
        ORDSExportPackage ordsPackage = "".equals(schemaName) ? ORDSExportPackage.PUBLIC : ORDSExportPackage.ADMIN;

        // A URI prefix was given instead of a module name, so look up the module name.
        if(!moduleName.isEmpty() && isPrefix((String) parsedCommand.getParameterValue(RestOptions.Symbol.ITEM_NAME))) {
            moduleName = getModuleName((String) parsedCommand.getParameterValue(RestOptions.Symbol.ITEM_NAME), conn, ordsPackage);
        }
        plSqlCode = plSqlCode.replace(":ORDS_PACKAGE", ordsPackage.getString());        
        plSqlCode = plSqlCode.replace(":PARAMETERS", constructParameters(
                moduleName,
                ordsPackage));
        CallableStatement stmt = conn.prepareCall(plSqlCode);
        stmt.registerOutParameter(1, OracleTypes.CLOB);
        return stmt;
    }
    
    /**
     * Returns the NAME from the first row found for the prefix. The public package searches the
     * current user's modules. The admin package searches all modules, keeping those whose schema's
     * parsing schema equals schemaName, which is bound as the second parameter.
     */
    private String getModuleName(String modulePrefix, OracleConnection conn, ORDSExportPackage ordsPackage) throws SQLException {
        String MODULE_NAME_QUERY;
        if(ordsPackage.equals(ORDSExportPackage.PUBLIC)) {
            MODULE_NAME_QUERY = "select NAME from USER_ORDS_MODULES WHERE URI_PREFIX = ?";
        } else {
            MODULE_NAME_QUERY = "select m.name from dba_ords_modules m left join dba_ords_Schemas s on m.schema_id = s.id where m.uri_prefix = ? and s.parsing_schema = ?";
        }
        try (CallableStatement callableStatement = conn.prepareCall(MODULE_NAME_QUERY)) {
            callableStatement.setString(1, modulePrefix);
            if(!ordsPackage.equals(ORDSExportPackage.PUBLIC)) {
                callableStatement.setString(2, schemaName);
            }
            ResultSet rs = callableStatement.executeQuery();
            rs.next();
            return rs.getString("NAME");
        }
    }

    /**
     * A prefix is the single slash or any text that both starts and ends with a slash: "/" and
     * "/hr/" count as prefixes, while "hr" and "/hr" are treated as module names.
     */
    private boolean isPrefix(String moduleNameOrPrefix) {
        if (moduleNameOrPrefix.equals("/"))
            return true;
        Pattern pattern = Pattern.compile("/.*/");
        Matcher matcher = pattern.matcher(moduleNameOrPrefix);
        return matcher.matches();
    }

    private void setCommandOptions(ParsedCommand parsedCommand) {
        schemaName = (String) parsedCommand.getOptionValue(RestOptions.Symbol.SCHEMA_NAME);
        runnable_as_admin = (Boolean) parsedCommand.getOptionValue(RestOptions.Symbol.RUNNABLE_AS_ADMIN);
    }

    private String constructParameters(String moduleName, ORDSExportPackage ordsPackage) {
        // Quotes are doubled to keep the name one literal, so a module named it's becomes
        // p_module_name => 'it''s'.
        String baseParameters = "p_module_name => '" + String.valueOf(moduleName).replace("'", "''") +"'";
        StringBuilder parameters = new StringBuilder(baseParameters);
        if(ordsPackage.equals(ORDSExportPackage.ADMIN)) {
            parameters.append(", p_schema => '" + String.valueOf(schemaName).replace("'", "''") + "'");
            // Only the admin package takes the schema and run-as arguments; the flag is written as
            // true or false.
            parameters.append(", p_runnable_as_admin => " + runnable_as_admin);
        }
        return parameters.toString();
    }

   
}
