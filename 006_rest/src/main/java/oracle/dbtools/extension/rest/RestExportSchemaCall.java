/*
 * Builds the JDBC call that exports a whole REST-enabled schema as a CLOB. The item name is left
 * empty at construction and set on each getCallableStatement call. It becomes the connection's
 * current schema when no schema name was given, or the given name otherwise. The package choice
 * and parameter list then follow from that same option.
 */
package oracle.dbtools.extension.rest;

import java.sql.CallableStatement;
import java.sql.SQLException;

import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;
import oracle.jdbc.OracleConnection;
import oracle.jdbc.OracleTypes;

public class RestExportSchemaCall extends RestExportCall {

    ParsedCommand command;
    String schemaName;
    Boolean runnableAsAdmin;
    
    public RestExportSchemaCall(ParsedCommand command) {
        super(ORDSItemType.SCHEMA, "");
        this.command = command;
        setCommandOptions(command);
    }

    @Override
    public CallableStatement getCallableStatement(OracleConnection conn) throws SQLException {
        String plSqlCode = super.getPLSQL_CODE_BLOCK_CALL();
        // Resolving the name here rather than in the constructor lets it use the connection passed
        // to this call.
        if ("".equals(command.getOptionValue(RestOptions.Symbol.SCHEMA_NAME))) {
            super.setOrdsItemName(conn.getCurrentSchema());
        } else {
            super.setOrdsItemName((String) command.getOptionValue(RestOptions.Symbol.SCHEMA_NAME));
        }      
        // With no schema option the public package exports the caller's own schema; a named schema
        // goes through the admin package.
        ORDSExportPackage ordsPackage = "".equals(schemaName) ? ORDSExportPackage.PUBLIC : ORDSExportPackage.ADMIN;
        plSqlCode = plSqlCode.replace(":ORDS_PACKAGE", ordsPackage.getString());
        plSqlCode = plSqlCode.replace(":PACKAGE_FUNCTION", "EXPORT_SCHEMA");
        plSqlCode = plSqlCode.replace(":PARAMETERS", constructParameters(ordsPackage));
        CallableStatement stmt = conn.prepareCall(plSqlCode);
        stmt.registerOutParameter(1, OracleTypes.CLOB);
        return stmt;
    }
    
    private String constructParameters(ORDSExportPackage exportPackage) {
        StringBuilder parameters = new StringBuilder();
        // The admin package takes the resolved schema and run-as flag, with quotes in the name
        // doubled; for schema HR and no flag this yields p_schema => 'HR' , p_runnable_as_admin =>
        // false.
        if(exportPackage == ORDSExportPackage.ADMIN) {
            parameters.append("p_schema => '")
                      .append(String.valueOf(super.getOrdsItemName()).replace("'", "''"))
                      .append("' , p_runnable_as_admin => ")
                      .append(runnableAsAdmin);
        } else {
        // The public package gets no schema argument and instead asks for the enable-schema call,
        // privileges and OAuth clients to be included in the export.
        parameters.append("p_include_enable_schema => TRUE, " +
                            "p_include_privs => TRUE, " +
                            "p_include_oauth => TRUE");
        }
        return parameters.toString();
    }

    private void setCommandOptions(ParsedCommand command) {
        this.schemaName = (String) command.getOptionValue(RestOptions.Symbol.SCHEMA_NAME);
        this.runnableAsAdmin = (Boolean) command.getOptionValue(RestOptions.Symbol.RUNNABLE_AS_ADMIN);
    }
    
}
