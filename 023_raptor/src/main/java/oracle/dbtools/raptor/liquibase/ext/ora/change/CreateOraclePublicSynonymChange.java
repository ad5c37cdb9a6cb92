package oracle.dbtools.raptor.liquibase.ext.ora.change;

import liquibase.change.DatabaseChange;

/**
 * Creates a public synonym from its DDL.
 */
@DatabaseChange(name = "createOraclePublicSynonym", description = "Create Oracle PublicSynonym", priority = 1)
public class CreateOraclePublicSynonymChange extends AbstractCreateOracleChange {
}
