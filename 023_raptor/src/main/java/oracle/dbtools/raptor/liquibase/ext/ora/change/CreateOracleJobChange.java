package oracle.dbtools.raptor.liquibase.ext.ora.change;

import liquibase.change.DatabaseChange;

/**
 * Creates a scheduler job from its DDL.
 */
@DatabaseChange(name = "createOracleJob", description = "Create Oracle Job", priority = 1)
public class CreateOracleJobChange extends AbstractCreateOracleChange {
}
