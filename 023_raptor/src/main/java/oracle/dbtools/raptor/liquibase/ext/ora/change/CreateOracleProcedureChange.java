package oracle.dbtools.raptor.liquibase.ext.ora.change;

import liquibase.change.DatabaseChange;

/**
 * Creates a procedure from its DDL.
 */
@DatabaseChange(name = "createOracleProcedure", description = "Create Oracle Procedure", priority = 1)
public class CreateOracleProcedureChange extends AbstractCreateOracleChange {
}
