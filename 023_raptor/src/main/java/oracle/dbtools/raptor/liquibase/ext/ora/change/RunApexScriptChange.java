/*
 * A Liquibase change that runs an APEX script by wrapping itself in one RunApexScriptStatement.
 * The object type is always SCRIPT. The checksum is taken over the SQL text that
 * RunInternalScriptGenerator renders for this change, so it changes whenever the rendered script
 * does.
 */
package oracle.dbtools.raptor.liquibase.ext.ora.change;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.CheckSum;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.statement.SqlStatement;

import oracle.dbtools.raptor.liquibase.ext.ora.generator.RunInternalScriptGenerator;
import oracle.dbtools.raptor.liquibase.ext.ora.statement.RunApexScriptStatement;
import oracle.dbtools.util.Logger;

@DatabaseChange(name = "runApexScript", description = "Run Apex Script", priority = 1)
public class RunApexScriptChange extends AbstractCommonPlSqlChange {

    public RunApexScriptChange() {
        setObjectType("SCRIPT");
    }

    public RunApexScriptChange(AbstractOracleChange change) {
        super(change);
        // Set after the copy, so any object type carried over from the source change is replaced
        // by SCRIPT.
        setObjectType("SCRIPT");
    }

    public CheckSum generateCheckSum() {
        try {
            RunInternalScriptGenerator generator = new RunInternalScriptGenerator();
            String sql = generator.getSqlString(this);
            return CheckSum.compute(sql);
        } catch (Exception e) {
            Logger.warn(RunApexScriptChange.class, e);
            throw new RuntimeException(e.getMessage());
        }
    }
    
    @Override
    public SqlStatement[] generateStatements(Database database) {
        // The statement is built from this change as a whole, not from copied fields.
        RunApexScriptStatement stmt = new RunApexScriptStatement(this);
        return new SqlStatement[]{stmt};
    }

    @Override
    public String getConfirmationMessage() {
        return MessageFormat.format("Script executed successfully {0}", getObjectName());
    }

    @Override
    public boolean supportsRollback(Database database) {
        // exists, but not defined for this class
        return false;
    }

    protected Change[] createInverses() {
        // exists, but not defined for this class
        return null;
    }

}
