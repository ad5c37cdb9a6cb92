package oracle.dbtools.raptor.liquibase.ext.ora.change;

import liquibase.change.DatabaseChange;

/**
 * Creates a trigger from its DDL.
 */
@DatabaseChange(name = "createOracleTrigger", description = "Create Oracle Trigger", priority = 1)
public class CreateOracleTriggerChange extends AbstractCreateOracleChange {
}
