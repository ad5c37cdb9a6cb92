/*
 * Generator for rollbacks of createOracle... changes. It accepts the RollbackOraclePlSqlStatement
 * from DropOraclePlSqlChange, only on an Oracle database.
 */
package oracle.dbtools.raptor.liquibase.ext.ora.generator;

import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;

import oracle.dbtools.raptor.liquibase.ext.ora.statement.AbstractCommonPlSqlStatement;
import oracle.dbtools.raptor.liquibase.ext.ora.statement.RollbackOraclePlSqlStatement;

/**
 * Drops an object a createOracle... change created, when that change is rolled back.
 */
public class DropOraclePlSqlGenerator extends AbstractCommonPlSqlGenerator<RollbackOraclePlSqlStatement> {

    @Override
    public boolean supports(AbstractCommonPlSqlStatement statement, Database database) {
        // A CreateOraclePlSqlStatement fails this test, so this generator and the create generator
        // never accept the same statement.
        return database instanceof OracleDatabase && statement instanceof RollbackOraclePlSqlStatement;
    }

    @Override
    public ACTIONS createOrDrop() {
        // Fixed to DROP for every statement this class accepts.
        return ACTIONS.DROP;
    }
}
