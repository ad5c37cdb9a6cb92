package oracle.dbtools.raptor.liquibase.ext.ora.change;

import liquibase.change.DatabaseChange;

/**
 * Creates a synonym from its DDL.
 */
@DatabaseChange(name = "createOracleSynonym", description = "Create Oracle Synonym", priority = 1)
public class CreateOracleSynonymChange extends AbstractCreateOracleChange {
}
