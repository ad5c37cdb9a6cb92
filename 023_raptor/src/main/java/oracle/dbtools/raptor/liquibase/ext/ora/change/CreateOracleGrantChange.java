package oracle.dbtools.raptor.liquibase.ext.ora.change;

import liquibase.change.DatabaseChange;

/**
 * Creates an object, role or system grant from its DDL.
 */
@DatabaseChange(name = "createOracleGrant", description = "Create Oracle Grant", priority = 1)
public class CreateOracleGrantChange extends AbstractCreateOracleChange {
}
