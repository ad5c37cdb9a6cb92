package oracle.dbtools.raptor.liquibase.ext.ora.change;

import liquibase.change.DatabaseChange;

/**
 * Creates a dimension from its DDL.
 */
@DatabaseChange(name = "createOracleDimension", description = "Create Oracle Dimension", priority = 1)
public class CreateOracleDimensionChange extends AbstractCreateOracleChange {
}
