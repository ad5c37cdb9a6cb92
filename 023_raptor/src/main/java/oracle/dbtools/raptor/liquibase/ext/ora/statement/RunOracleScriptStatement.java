package oracle.dbtools.raptor.liquibase.ext.ora.statement;

import oracle.dbtools.raptor.liquibase.ext.ora.change.AbstractCommonPlSqlChange;

/**
 * The statement of a runOracleScript change: a user script run as is.
 */
public class RunOracleScriptStatement extends RunInternalScriptStatement {

    /**
     * Adds nothing to RunInternalScriptStatement; the class itself is what differs.
     */
    public RunOracleScriptStatement(AbstractCommonPlSqlChange change) {
        super(change);
    }
}
