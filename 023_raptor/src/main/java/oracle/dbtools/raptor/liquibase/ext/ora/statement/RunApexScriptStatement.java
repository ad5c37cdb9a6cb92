package oracle.dbtools.raptor.liquibase.ext.ora.statement;

import oracle.dbtools.raptor.liquibase.ext.ora.change.AbstractCommonPlSqlChange;

/**
 * The statement of a runApexScript change: a user script run as is.
 */
public class RunApexScriptStatement extends RunInternalScriptStatement {

    /**
     * Adds no state to RunInternalScriptStatement; only the class differs.
     */
    public RunApexScriptStatement(AbstractCommonPlSqlChange change) {
        super(change);
    }
}
