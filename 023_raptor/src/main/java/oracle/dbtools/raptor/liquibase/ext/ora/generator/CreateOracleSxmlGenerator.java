package oracle.dbtools.raptor.liquibase.ext.ora.generator;

import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;

import oracle.dbtools.raptor.liquibase.ext.ora.statement.AbstractCommonSxmlStatement;
import oracle.dbtools.raptor.liquibase.ext.ora.statement.CreateOracleSxmlStatement;

/**
 * Creates a user object from its SXML, or alters it to match (the createSxmlObject change).
 */
public class CreateOracleSxmlGenerator extends AbstractCommonSxmlGenerator<CreateOracleSxmlStatement> {

    @Override
    public boolean supports(AbstractCommonSxmlStatement statement, Database database) {
        // Only an Oracle database and this exact statement type. Any other statement is left to
        // other generators.
        return database instanceof OracleDatabase && statement instanceof CreateOracleSxmlStatement;
    }

    @Override
    public ACTIONS createOrDrop() {
        // Tells the shared base to create or alter.
        return ACTIONS.CREATE;
    }
}
