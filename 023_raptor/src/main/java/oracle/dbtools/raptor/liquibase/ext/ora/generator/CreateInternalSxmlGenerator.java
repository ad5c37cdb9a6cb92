package oracle.dbtools.raptor.liquibase.ext.ora.generator;

import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;

import oracle.dbtools.raptor.liquibase.ext.ora.statement.AbstractCommonSxmlStatement;
import oracle.dbtools.raptor.liquibase.ext.ora.statement.CreateInternalSxmlStatement;

/**
 * Creates or alters the extension's own objects (the action log table and view) from their SXML.
 */
public class CreateInternalSxmlGenerator extends AbstractCommonSxmlGenerator<CreateInternalSxmlStatement> {

    @Override
    public boolean supports(AbstractCommonSxmlStatement statement, Database database) {
        // Only an Oracle database and this exact statement type. Any other statement is left to
        // other generators.
        return database instanceof OracleDatabase && statement instanceof CreateInternalSxmlStatement;
    }

    @Override
    public ACTIONS createOrDrop() {
        // Tells the shared base to create or alter.
        return ACTIONS.CREATE;
    }
}
