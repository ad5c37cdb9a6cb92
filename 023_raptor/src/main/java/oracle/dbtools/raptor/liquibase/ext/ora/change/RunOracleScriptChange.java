/*
 * A Liquibase change that runs an Oracle script as one RunOracleScriptStatement. The object type
 * is fixed to SCRIPT and rollback is not supported. Like the APEX variant, its checksum is
 * computed over the SQL that RunInternalScriptGenerator renders for this change.
 */
package oracle.dbtools.raptor.liquibase.ext.ora.change;

import com.google.common.base.Throwables;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.CheckSum;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.exception.LiquibaseException;
import liquibase.statement.SqlStatement;

import oracle.dbtools.raptor.liquibase.ext.ora.generator.RunInternalScriptGenerator;
import oracle.dbtools.raptor.liquibase.ext.ora.statement.RunOracleScriptStatement;
import oracle.dbtools.util.Logger;

@DatabaseChange(name = "runOracleScript", description = "Run Oracle Script", priority = 1)
public class RunOracleScriptChange extends AbstractCommonPlSqlChange {

    public RunOracleScriptChange() {
        setObjectType("SCRIPT");
    }

    public RunOracleScriptChange(AbstractOracleChange change) {
        super(change);
        // Replaces any object type copied from the source change.
        setObjectType("SCRIPT");
    }
    
    protected Change[] createInverses() {
        // exists, but not defined for this class
        return null;
    }
    
    @Override
    public SqlStatement[] generateStatements(Database database) {
        // The whole change is handed to the statement, which reads what it needs from it.
        RunOracleScriptStatement stmt = new RunOracleScriptStatement(this);
        return new SqlStatement[]{stmt};
    }

    @Override
    public String getConfirmationMessage() {
        // For example, objectName "init.sql" gives "Script executed successfully init.sql".
        return MessageFormat.format("Script executed successfully {0}", getObjectName());
    }

    @Override
    public boolean supportsRollback(Database database) {
        // exists, but not defined for this class
        return false;
    }
    
    @SuppressWarnings("deprecation")
    public CheckSum generateCheckSum() {
        try {
            RunInternalScriptGenerator generator = new RunInternalScriptGenerator();
            String sql = generator.getSqlString(this);    
            return CheckSum.compute(sql);
        } catch (LiquibaseException e) {
            Logger.warn(RunOracleScriptChange.class, e);
            // The unchecked wrapper's message holds the full stack trace text from Guava's
            // Throwables, not just the original message.
            throw new RuntimeException(Throwables.getStackTraceAsString(e));
        }
    }
    

}
