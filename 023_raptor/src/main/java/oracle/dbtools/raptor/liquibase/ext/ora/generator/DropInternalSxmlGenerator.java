/*
 * Generator for SXML rollbacks. It accepts the RollbackOracleSxmlStatement that
 * DropInternalSxmlChange produces and fixes the action to DROP.
 */
package oracle.dbtools.raptor.liquibase.ext.ora.generator;

import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;

import oracle.dbtools.raptor.liquibase.ext.ora.statement.AbstractCommonSxmlStatement;
import oracle.dbtools.raptor.liquibase.ext.ora.statement.RollbackOracleSxmlStatement;

/**
 * Drops an object an SXML change created, when that change is rolled back.
 */
public class DropInternalSxmlGenerator extends AbstractCommonSxmlGenerator<RollbackOracleSxmlStatement> {

    @Override
    public boolean supports(AbstractCommonSxmlStatement statement, Database database) {
        // The two SXML create statements are different classes, so they fail this test and only
        // rollback statements pass.
        return database instanceof OracleDatabase && statement instanceof RollbackOracleSxmlStatement;
    }

    @Override
    public ACTIONS createOrDrop() {
        return ACTIONS.DROP;
    }
}
