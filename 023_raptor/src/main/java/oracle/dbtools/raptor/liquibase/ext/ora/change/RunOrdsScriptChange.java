package oracle.dbtools.raptor.liquibase.ext.ora.change;

import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.statement.SqlStatement;

import oracle.dbtools.raptor.liquibase.ext.ora.statement.RunOrdsScriptStatement;

/**
 * Runs the REST definitions script generate-ords-module, generate-ords-schema and generate-schema
 * write; otherwise a runOracleScript.
 */
@DatabaseChange(name = "runOrdsScript", description = "Run Ords Script", priority = 1)
public class RunOrdsScriptChange extends RunOracleScriptChange {

    @Override
    public SqlStatement[] generateStatements(Database database) {
        // Only the statement type differs from runOracleScript, so a separate generator can pick
        // it up.
        return new SqlStatement[] { new RunOrdsScriptStatement(this) };
    }
}
