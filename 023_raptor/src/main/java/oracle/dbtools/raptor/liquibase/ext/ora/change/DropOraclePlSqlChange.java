/*
 * Rollback change for the createOracle... changes, built by
 * AbstractCreateOracleChange.createInverses from the create itself. It emits a
 * RollbackOraclePlSqlStatement, which DropOraclePlSqlGenerator accepts, so the drop targets the
 * object the create named.
 */
package oracle.dbtools.raptor.liquibase.ext.ora.change;

import java.text.MessageFormat;

import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.statement.SqlStatement;

import oracle.dbtools.raptor.liquibase.ext.ora.statement.RollbackOraclePlSqlStatement;

/**
 * The inverse of the {@link AbstractCreateOracleChange} changes: drops the object the create made,
 * named by the same properties.
 */
@DatabaseChange(name = "DropOraclePlSqlChange", description = "Drop Oracle Object", priority = 1)
public class DropOraclePlSqlChange extends AbstractCommonPlSqlChange {

    public DropOraclePlSqlChange(AbstractOracleChange change) {
        super(change);
    }

    @Override
    public String getConfirmationMessage() {
        // Same type and name as the create, for example "PROCEDURE P1 dropped successfully".
        return MessageFormat.format("{0} {1} dropped successfully", getObjectType(), getObjectName());
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        return new SqlStatement[] { new RollbackOraclePlSqlStatement(this) };
    }
}
