package oracle.dbtools.raptor.liquibase.ext.ora.statement;

import oracle.dbtools.raptor.liquibase.ext.ora.change.AbstractOracleChange;

/**
 * Base of the statements whose source is an object's SXML description.
 */
public abstract class AbstractCommonSxmlStatement extends AbstractOracleStatement {

    /**
     * Left empty for subclasses that are filled through the setters instead of from a change.
     */
    protected AbstractCommonSxmlStatement() {
    }

    protected AbstractCommonSxmlStatement(AbstractOracleChange change) {
        super(change);
    }
}
