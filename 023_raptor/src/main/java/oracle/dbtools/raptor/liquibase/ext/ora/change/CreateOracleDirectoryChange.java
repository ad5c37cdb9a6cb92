package oracle.dbtools.raptor.liquibase.ext.ora.change;

import liquibase.change.DatabaseChange;

/**
 * Creates a directory from its DDL.
 */
@DatabaseChange(name = "createOracleDirectory", description = "Create Oracle Directory", priority = 1)
public class CreateOracleDirectoryChange extends AbstractCreateOracleChange {
}
