package oracle.dbtools.raptor.liquibase.ext.ora.change;

import liquibase.change.DatabaseChange;

/**
 * Creates a constraint from its DDL.
 */
@DatabaseChange(name = "createOracleConstraint", description = "Create Oracle Constraint", priority = 1)
public class CreateOracleConstraintChange extends AbstractCreateOracleChange {
}
