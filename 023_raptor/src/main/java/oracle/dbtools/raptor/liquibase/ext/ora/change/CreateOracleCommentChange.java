package oracle.dbtools.raptor.liquibase.ext.ora.change;

import liquibase.change.DatabaseChange;

/**
 * Creates a table or column comment from its DDL.
 */
@DatabaseChange(name = "createOracleComment", description = "Create Oracle Comment", priority = 1)
public class CreateOracleCommentChange extends AbstractCreateOracleChange {
}
