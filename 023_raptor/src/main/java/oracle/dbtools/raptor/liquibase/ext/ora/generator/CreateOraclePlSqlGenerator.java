/*
 * Generator half of the createOracle... path. It accepts only CreateOraclePlSqlStatement on an
 * Oracle database and fixes the action to CREATE.
 */
package oracle.dbtools.raptor.liquibase.ext.ora.generator;

import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;

import oracle.dbtools.raptor.liquibase.ext.ora.statement.AbstractCommonPlSqlStatement;
import oracle.dbtools.raptor.liquibase.ext.ora.statement.CreateOraclePlSqlStatement;

/**
 * Creates an object from its DDL (the createOracle... changes).
 */
public class CreateOraclePlSqlGenerator extends AbstractCommonPlSqlGenerator<CreateOraclePlSqlStatement> {

    @Override
    public boolean supports(AbstractCommonPlSqlStatement statement, Database database) {
        // Both tests must pass. Rollback and log statements are not CreateOraclePlSqlStatement, so
        // they are rejected here.
        return database instanceof OracleDatabase && statement instanceof CreateOraclePlSqlStatement;
    }

    @Override
    public ACTIONS createOrDrop() {
        return ACTIONS.CREATE;
    }
}
