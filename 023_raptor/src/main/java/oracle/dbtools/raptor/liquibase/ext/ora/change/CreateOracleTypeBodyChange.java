package oracle.dbtools.raptor.liquibase.ext.ora.change;

import liquibase.change.DatabaseChange;

/**
 * Creates a type body from its DDL.
 */
@DatabaseChange(name = "createOracleTypeBody", description = "Create Oracle TypeBody", priority = 1)
public class CreateOracleTypeBodyChange extends AbstractCreateOracleChange {
}
