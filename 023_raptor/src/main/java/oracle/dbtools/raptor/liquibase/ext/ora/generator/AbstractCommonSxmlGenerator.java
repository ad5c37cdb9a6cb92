/*
 * Generates Oracle SQL from SXML-described objects, producing create or drop SQL as the subclass's
 * createOrDrop decides. validate requires the object name, owner, source and object type, then
 * builds the SQL through MetadataSqlGenerator and stores it on the statement. generateSql uses
 * that stored SQL unless it is null or empty, in which case it builds it again. Each statement
 * then has its schema references rewritten. Internal statements are rewritten for the Liquibase
 * schema; all others are rewritten for the owner.
 */
package oracle.dbtools.raptor.liquibase.ext.ora.generator;

import java.util.LinkedList;

import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.exception.ValidationErrors;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;
import liquibase.sqlgenerator.SqlGeneratorChain;
import liquibase.sqlgenerator.core.AbstractSqlGenerator;
import liquibase.statement.SqlStatement;

import oracle.dbtools.raptor.liquibase.ext.ora.statement.AbstractCommonSxmlStatement;
import oracle.dbtools.raptor.liquibase.ext.ora.statement.CreateInternalSxmlStatement;
import oracle.dbtools.raptor.liquibase.generator.MetadataSqlGenerator;
import oracle.dbtools.raptor.liquibase.util.LbUtils;
import oracle.dbtools.util.Logger;

/**
 * Abstract SXML base generator.
 *
 * @param <StatementType>
 *            the generic sql statement type for this generator
 */
public abstract class AbstractCommonSxmlGenerator<StatementType extends SqlStatement>
		extends AbstractSqlGenerator<AbstractCommonSxmlStatement> {

	/** The Enum ACTIONS. */
	public enum ACTIONS {
		CREATE, DROP
	};

	@Override
	public boolean supports(AbstractCommonSxmlStatement statement, Database database) {
		// Only Oracle databases are supported; for others Liquibase will not pick this generator.
		return database instanceof OracleDatabase;
	}

	/**
	 * {@inheritDoc}
	 * 
	 * @see AbstractSqlGenerator#validate(SqlStatement, Database, SqlGeneratorChain)
	 */
	@Override
	public ValidationErrors validate(AbstractCommonSxmlStatement statement, Database database,
			SqlGeneratorChain chain) {

		ValidationErrors priorErrors = statement.getValidation();
		ValidationErrors validationErrors = new ValidationErrors();

		// A validation stored earlier on the statement short-circuits the checks, so a recorded
		// failure is returned as is.
		if (priorErrors != null) {
			return priorErrors;
		}

		validationErrors.checkRequiredField("objectName", statement.getObjectName());
		validationErrors.checkRequiredField("ownerName", statement.getOwnerName());
		// Unlike the PL/SQL generator, the SXML source and object type are also mandatory, since
		// the SQL is derived from them.
		validationErrors.checkRequiredField("source", statement.getSource());
		validationErrors.checkRequiredField("objectType", statement.getObjectType());

		if (validationErrors.hasErrors()) {
			statement.setValidation(validationErrors);
		} else {
			if (ACTIONS.CREATE == createOrDrop()) {
				try {
					// The SQL is rebuilt and overwrites anything already stored on the statement.
					statement.setSqls(MetadataSqlGenerator.getCreateSqlSxml(statement, database));
				} catch (Exception e) {
					validationErrors.addError(LbUtils.getRoot(e).getMessage());
					statement.setValidation(validationErrors);
				}
			} else {
				try {
					statement.setSqls(MetadataSqlGenerator.getDropSqlSxml(statement, database));
				} catch (Exception e) {
					// The drop path records the exception's own message, not its root cause's.
					validationErrors.addError(e.getMessage());
					statement.setValidation(validationErrors);
				}
			}
		}
		return validationErrors;
	}

	/**
	 * Generate the sql to update the database.
	 *
	 * {@inheritDoc}
	 * 
	 * @see liquibase.sqlgenerator.core.AbstractSqlGenerator#generateSql(liquibase
	 *      .statement.SqlStatement,
	 *      liquibase.database.Database,liquibase.sqlgenerator.SqlGeneratorChain)
	 * @param statement       The statement to generate Sql for
	 * @param database        The target database
	 * @param chain           The generator chain
	 * @return An array of generated Sql statements
	 */
	@Override
	public Sql[] generateSql(AbstractCommonSxmlStatement statement, Database database, SqlGeneratorChain chain) {
        if (!(database instanceof OracleDatabase)) {
            return new Sql[0];
        }

		Sql[] sqls = statement.getSqls();

		// An empty stored array counts as missing, so SQL is regenerated in that case too.
		if (sqls == null || sqls.length == 0) {

			if (ACTIONS.CREATE == createOrDrop()) {
				try {
					sqls = MetadataSqlGenerator.getCreateSqlSxml(statement, database);
				} catch (Exception e) {
					Logger.warn(AbstractCommonSxmlGenerator.class, e);
					// A build failure is logged and yields no SQL instead of propagating.
					return EMPTY_SQL;
				}
			} else {
				try {
					sqls = MetadataSqlGenerator.getDropSqlSxml(statement, database);
				} catch (Exception e) {
					Logger.warn(AbstractCommonSxmlGenerator.class, e);
					return EMPTY_SQL;
				}
			}
		}

		// Null entries in the SQL array are skipped; each remaining one becomes a rewritten
		// UnparsedSql.
		LinkedList<Sql> stmts = new LinkedList<>();

		// process any substitutions
		for (Sql sql : sqls) {
			if (sql == null) {
				continue;
			}

			String sqlStr;
			// Internal statements have their schema placeholder mapped to the Liquibase schema
			// instead of the statement's owner.
			if (statement instanceof CreateInternalSxmlStatement) {
				sqlStr = LbUtils.replaceLiquibaseSchema(sql.toSql());
			} else {
				sqlStr = LbUtils.replaceUserSchema(sql.toSql(), statement.getOwnerName());
			}
			stmts.add(new UnparsedSql(sqlStr));
		}

		// The result keeps the order of the generated SQL.
		return stmts.toArray(new Sql[] {});

	}

	/**
	 * Determines whether create or drop SQL is generated.
	 * 
	 * @return enumeration CREATE or DROP
	 */
	public abstract ACTIONS createOrDrop();

}
