/*
 * Rollback change for an SXML create. Its constructor copies the create's properties, so the
 * RollbackOracleSxmlStatement it generates names the same object, and DropInternalSxmlGenerator
 * picks up that statement.
 */
package oracle.dbtools.raptor.liquibase.ext.ora.change;

import java.text.MessageFormat;

import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.statement.SqlStatement;

import oracle.dbtools.raptor.liquibase.ext.ora.statement.RollbackOracleSxmlStatement;

/**
 * The inverse of {@link CreateInternalSxmlChange}: drops the object the create made, named by the
 * same properties.
 */
@DatabaseChange(name = "DropInternalSxmlChange", description = "Drop Oracle Sxml Object", priority = 1)
public class DropInternalSxmlChange extends AbstractCommonSxmlChange {

    /**
     * CreateSxmlObjectChange passes itself here from createInverses.
     */
    public DropInternalSxmlChange(AbstractOracleChange change) {
        super(change);
    }

    @Override
    public String getConfirmationMessage() {
        // Uses the copied type and name, for example "TABLE EMP dropped successfully".
        return MessageFormat.format("{0} {1} dropped successfully", getObjectType(), getObjectName());
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        return new SqlStatement[] { new RollbackOracleSxmlStatement(this) };
    }
}
