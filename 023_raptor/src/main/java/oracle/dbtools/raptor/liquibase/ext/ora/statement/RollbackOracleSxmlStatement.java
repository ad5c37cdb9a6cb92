package oracle.dbtools.raptor.liquibase.ext.ora.statement;

import oracle.dbtools.raptor.liquibase.ext.ora.change.AbstractOracleChange;

/**
 * Undoes an SXML change: drops the object it created.
 */
public class RollbackOracleSxmlStatement extends AbstractCommonSxmlStatement {

    /**
     * Empty form, filled through the setters; the other form takes the change being undone.
     */
    public RollbackOracleSxmlStatement() {
        super();
    }

    public RollbackOracleSxmlStatement(AbstractOracleChange change) {
        super(change);
    }
}
