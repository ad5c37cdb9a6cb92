package oracle.dbtools.raptor.liquibase.ext.ora.change;

import liquibase.change.DatabaseChange;

/**
 * Creates a database link from its DDL.
 */
@DatabaseChange(name = "createOracleDbLink", description = "Create Oracle DbLink", priority = 1)
public class CreateOracleDbLinkChange extends AbstractCreateOracleChange {
}
