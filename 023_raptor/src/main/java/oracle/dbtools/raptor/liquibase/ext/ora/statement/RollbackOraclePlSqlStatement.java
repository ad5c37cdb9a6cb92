package oracle.dbtools.raptor.liquibase.ext.ora.statement;

import oracle.dbtools.raptor.liquibase.ext.ora.change.AbstractCommonPlSqlChange;

/**
 * Undoes a PL/SQL change: drops the object it created.
 */
public class RollbackOraclePlSqlStatement extends AbstractCommonPlSqlStatement {

    /**
     * Empty form, filled through the setters; the other form takes the change to undo.
     */
    public RollbackOraclePlSqlStatement() {
        super();
    }

    public RollbackOraclePlSqlStatement(AbstractCommonPlSqlChange change) {
        super(change);
    }
}
