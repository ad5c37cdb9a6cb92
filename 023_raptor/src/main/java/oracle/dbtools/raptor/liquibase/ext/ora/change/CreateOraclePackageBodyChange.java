package oracle.dbtools.raptor.liquibase.ext.ora.change;

import liquibase.change.DatabaseChange;

/**
 * Creates a package body from its DDL.
 */
@DatabaseChange(name = "createOraclePackageBody", description = "Create Oracle PackageBody", priority = 1)
public class CreateOraclePackageBodyChange extends AbstractCreateOracleChange {
}
