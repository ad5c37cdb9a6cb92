package oracle.dbtools.raptor.liquibase.ext.ora.statement;

import oracle.dbtools.raptor.liquibase.ext.ora.change.AbstractCommonPlSqlChange;

/**
 * The statement of a runOrdsScript change: a user script run as is.
 */
public class RunOrdsScriptStatement extends RunInternalScriptStatement {

    /**
     * Like RunOracleScriptStatement, it adds no state; only its class differs.
     */
    public RunOrdsScriptStatement(AbstractCommonPlSqlChange change) {
        super(change);
    }
}
