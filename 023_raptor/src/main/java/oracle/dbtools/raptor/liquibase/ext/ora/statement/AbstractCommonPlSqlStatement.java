package oracle.dbtools.raptor.liquibase.ext.ora.statement;

import oracle.dbtools.raptor.liquibase.ext.ora.change.AbstractCommonPlSqlChange;

/**
 * Base of the statements that carry PL/SQL or a script, taken from a change of the PL/SQL family.
 */
public abstract class AbstractCommonPlSqlStatement extends AbstractOracleStatement {

    /**
     * No-argument form for statements whose fields are filled afterwards through the setters.
     */
    protected AbstractCommonPlSqlStatement() {
    }

    public AbstractCommonPlSqlStatement(AbstractCommonPlSqlChange change) {
        super(change);
    }
}
