package oracle.dbtools.raptor.liquibase.ext.ora.change;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.change.DatabaseChange;
import liquibase.database.Database;
import liquibase.statement.SqlStatement;

import oracle.dbtools.raptor.liquibase.ext.ora.statement.CreateOracleSxmlStatement;

/**
 * Creates a user object (table, view, index, ...) from its SXML description, or alters it to match
 * when it exists; the changesets generate-db-object and generate-schema write for SXML types.
 */
@DatabaseChange(name = "createSxmlObject", description = "Create Oracle Sxml Object", priority = 1)
public class CreateSxmlObjectChange extends AbstractCommonSxmlChange {

    /**
     * The public no-argument constructor lets the change be built by its name, createSxmlObject.
     */
    public CreateSxmlObjectChange() {
    }

    /** Rollback drops the object, or brings back its logged earlier form. */
    @Override
    protected Change[] createInverses() {
        // The inverse copies this change's properties, so it drops the same object.
        return new Change[] { new DropInternalSxmlChange(this) };
    }

    @Override
    public String getConfirmationMessage() {
        return MessageFormat.format("{0} {1} created successfully", getObjectType(), getObjectName());
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        // One statement, handled by CreateOracleSxmlGenerator.
        return new SqlStatement[] { new CreateOracleSxmlStatement(this) };
    }
}
