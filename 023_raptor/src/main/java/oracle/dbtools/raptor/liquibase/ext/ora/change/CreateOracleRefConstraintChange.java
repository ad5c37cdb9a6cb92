package oracle.dbtools.raptor.liquibase.ext.ora.change;

import liquibase.change.DatabaseChange;

/**
 * Creates a referential (foreign key) constraint from its DDL.
 */
@DatabaseChange(name = "createOracleRefConstraint", description = "Create Oracle RefConstraint", priority = 1)
public class CreateOracleRefConstraintChange extends AbstractCreateOracleChange {
}
