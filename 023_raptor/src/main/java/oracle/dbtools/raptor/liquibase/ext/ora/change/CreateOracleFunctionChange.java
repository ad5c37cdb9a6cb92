package oracle.dbtools.raptor.liquibase.ext.ora.change;

import liquibase.change.DatabaseChange;

/**
 * Creates a function from its DDL.
 */
@DatabaseChange(name = "createOracleFunction", description = "Create Oracle Function", priority = 1)
public class CreateOracleFunctionChange extends AbstractCreateOracleChange {
}
