package oracle.dbtools.raptor.liquibase.ext.ora.change;

import liquibase.change.DatabaseChange;

/**
 * Creates a package specification from its DDL.
 */
@DatabaseChange(name = "createOraclePackageSpec", description = "Create Oracle PackageSpec", priority = 1)
public class CreateOraclePackageSpecChange extends AbstractCreateOracleChange {
}
