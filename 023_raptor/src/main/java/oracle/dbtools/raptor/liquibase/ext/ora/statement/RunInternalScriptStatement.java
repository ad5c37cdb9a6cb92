package oracle.dbtools.raptor.liquibase.ext.ora.statement;

import oracle.dbtools.raptor.liquibase.ext.ora.change.AbstractCommonPlSqlChange;

/**
 * A script run as is: its source (STRING, FILE or URL) is read by RunInternalScriptGenerator and
 * sent to the database as one statement.
 */
public class RunInternalScriptStatement extends AbstractCommonPlSqlStatement {

    /**
     * Setter-filled form, used by LogOracleActionStatement; the change form serves the user script
     * types.
     */
    public RunInternalScriptStatement() {
        super();
    }

    public RunInternalScriptStatement(AbstractCommonPlSqlChange change) {
        super(change);
    }
}
