/*
 * Builds a statement, empty or from an AbstractOracleChange, through AbstractCommonSxmlStatement's
 * constructors, adding no state.
 */
package oracle.dbtools.raptor.liquibase.ext.ora.statement;

import oracle.dbtools.raptor.liquibase.ext.ora.change.AbstractOracleChange;

public class CreateOracleSxmlStatement extends AbstractCommonSxmlStatement {

    public CreateOracleSxmlStatement() {
        super();
    }

    public CreateOracleSxmlStatement(AbstractOracleChange change) {
        super(change);
    }
}
