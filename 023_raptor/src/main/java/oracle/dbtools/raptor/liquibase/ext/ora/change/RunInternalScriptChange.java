package oracle.dbtools.raptor.liquibase.ext.ora.change;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.statement.SqlStatement;

import oracle.dbtools.raptor.liquibase.ext.ora.statement.RunInternalScriptStatement;

/**
 * A script the extension runs for itself (the action log table's key, trigger and data updates);
 * it is not logged as a user action and has no rollback.
 */
@DatabaseChange(name = "runInternalScript", description = "Run Internal Script", priority = 1)
public class RunInternalScriptChange extends AbstractCommonPlSqlChange {

    public RunInternalScriptChange() {
        // Only the object type is preset. The source type is left as given.
        setObjectType("SCRIPT");
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        return new SqlStatement[] { new RunInternalScriptStatement(this) };
    }

    @Override
    public String getConfirmationMessage() {
        return MessageFormat.format("Script executed successfully {0}", getObjectName());
    }

    @Override
    public boolean supportsRollback(Database database) {
        // Internal scripts are never undone, and createInverses returns null to match.
        return false;
    }

    @Override
    protected Change[] createInverses() {
        return null;
    }
}
