package oracle.dbtools.raptor.liquibase.ext.ora.change;

import liquibase.change.DatabaseChange;

/**
 * Creates a type specification from its DDL.
 */
@DatabaseChange(name = "createOracleTypeSpec", description = "Create Oracle TypeSpec", priority = 1)
public class CreateOracleTypeSpecChange extends AbstractCreateOracleChange {
}
