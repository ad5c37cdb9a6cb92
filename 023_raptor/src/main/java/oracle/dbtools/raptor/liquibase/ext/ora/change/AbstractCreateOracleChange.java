package oracle.dbtools.raptor.liquibase.ext.ora.change;

import java.text.MessageFormat;

import liquibase.change.Change;
import liquibase.database.Database;
import liquibase.statement.SqlStatement;

import oracle.dbtools.raptor.liquibase.ext.ora.statement.CreateOraclePlSqlStatement;

/**
 * Base of the changes that create an object from its DDL (createOracleProcedure,
 * createOracleGrant, ...): the source is run as given, prefixed with CREATE [OR REPLACE] when it
 * does not start with CREATE or ALTER. The subclasses only carry the change type's name.
 */
public abstract class AbstractCreateOracleChange extends AbstractCommonPlSqlChange {

    /** Rollback drops the object, or brings back its logged earlier form. */
    @Override
    protected Change[] createInverses() {
        // The inverse is built from this change, so it names the same object type and name.
        return new Change[] { new DropOraclePlSqlChange(this) };
    }

    @Override
    public String getConfirmationMessage() {
        // A missing type or name shows as "null" in the message.
        return MessageFormat.format("{0} {1} created successfully", getObjectType(), getObjectName());
    }

    @Override
    public SqlStatement[] generateStatements(Database database) {
        // Each change yields exactly one statement, and the generator does the CREATE prefixing.
        return new SqlStatement[] { new CreateOraclePlSqlStatement(this) };
    }
}
