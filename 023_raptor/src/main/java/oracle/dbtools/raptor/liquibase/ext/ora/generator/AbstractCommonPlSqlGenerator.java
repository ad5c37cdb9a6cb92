/*
 * Generates Oracle SQL for PL/SQL-style statements, producing create or drop SQL as the subclass's
 * createOrDrop decides. validate checks the owner and object names, then builds the SQL through
 * MetadataSqlGenerator and stores it on the statement. Any error it finds is stored on the
 * statement as well. generateSql reuses that stored SQL when present, otherwise builds it again,
 * then rewrites schema references in each statement for the owner. Calling validate before
 * generateSql lets the SQL be built once.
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

import oracle.dbtools.raptor.liquibase.ext.ora.statement.AbstractCommonPlSqlStatement;
import oracle.dbtools.raptor.liquibase.generator.MetadataSqlGenerator;
import oracle.dbtools.raptor.liquibase.util.LbUtils;
import oracle.dbtools.util.Logger;

/**
 * Abstract generator for common PL/SQL change sets.
 *
 * @param <StatementType> the statement type
 */
public abstract class AbstractCommonPlSqlGenerator<StatementType extends SqlStatement>
extends AbstractSqlGenerator<AbstractCommonPlSqlStatement> {

    /**
     * The Enum ACTIONS.
     */
    public enum ACTIONS { CREATE, DROP};

	/** 
	 * {@inheritDoc}
	 * @see AbstractSqlGenerator#validate(SqlStatement, Database, SqlGeneratorChain)
	 */
	@Override
	public ValidationErrors validate(AbstractCommonPlSqlStatement statement, Database database, SqlGeneratorChain chain) {	
		ValidationErrors priorErrors = statement.getValidation(); 
		ValidationErrors validationErrors = new ValidationErrors();

		
		// A validation stored on the statement by an earlier call is returned unchanged, so the
		// checks and SQL building are not repeated.
		if (priorErrors!=null) {
			return priorErrors;
		}
		
		validationErrors.checkRequiredField("objectName", statement.getObjectName() );
		validationErrors.checkRequiredField("ownerName", statement.getOwnerName() );
		
		if (validationErrors.hasErrors()) {
			statement.setValidation(validationErrors);
		}else{
            // Any value other than CREATE, including null from a subclass, takes the drop branch.
            if(ACTIONS.CREATE == createOrDrop()) {
                try {
                    // SQL already held by the statement is kept, so it is never rebuilt here.
                    if (statement.getSqls() == null) {
                        statement.setSqls(MetadataSqlGenerator.getCreateSqlPlSql(statement, database));
                    }
                } catch (Exception e) {
                    // The root cause's message is recorded, and storing the errors makes later
                    // validate calls return them directly.
                    validationErrors.addError(LbUtils.getRoot(e).getMessage());
                    statement.setValidation(validationErrors);
                }
            }else{
                try {
                    if (statement.getSqls()==null) {
                        statement.setSqls(MetadataSqlGenerator.getDropSqlPlSql(statement, database));
                    }
                } catch (Exception e) {
                    validationErrors.addError(LbUtils.getRoot(e).getMessage());
                    statement.setValidation(validationErrors);
                }
            }
		}
		return validationErrors;
	}


	/**
	 * generate the sql to update the database.
	 *
	 * {@inheritDoc}
	 * @see AbstractSqlGenerator#generateSql(SqlStatement, Database, SqlGeneratorChain)
	 */
	@Override
	public Sql[] generateSql(AbstractCommonPlSqlStatement statement, Database database, SqlGeneratorChain chain) {
		// Non-Oracle databases get an empty array, so the change runs nothing there.
		if (!(database instanceof OracleDatabase)) {
			return new Sql[0];
		}

		Sql[] sqls = statement.getSqls();
        // The generated SQL is used only when the statement has none stored; if it already holds
        // SQL, that stored SQL is used.
        if(ACTIONS.CREATE == createOrDrop()) {
            try {
                if (sqls==null) {
                    sqls = MetadataSqlGenerator.getCreateSqlPlSql(statement, database);
                }
            } catch (Exception e) {				
                // A build failure is logged and yields no SQL instead of propagating, so the
                // change silently executes nothing.
                Logger.warn(AbstractCommonPlSqlGenerator.class, e);
                return EMPTY_SQL;
            }
        }else{
            try {
                if (sqls==null) {
                    sqls = MetadataSqlGenerator.getDropSqlPlSql(statement, database);
                }
            } catch (Exception e) {
                Logger.warn(AbstractCommonPlSqlGenerator.class, e);
                return EMPTY_SQL;
            }
        }

    	LinkedList<Sql> stmts = new LinkedList<Sql>();	

        // process any substitutions
		if (sqls!=null) {
			for (Sql sql : sqls) {
			    // Null entries from the metadata generator are skipped rather than wrapped.
			    if (sql==null) {
			        continue;
                }

				String sqlString;

				  // ROLE_GRANT and SYSTEM_GRANT objects use the grant-specific schema replacement
				  // with the owner name; every other type uses the general one.
				  if(statement.getObjectType().equals("ROLE_GRANT")||statement.getObjectType().equals("SYSTEM_GRANT"))
				          sqlString = LbUtils.replaceUserSchemaGrants(sql.toSql(), statement.getOwnerName());
				          else
				sqlString = LbUtils.replaceUserSchema(sql.toSql(), statement.getOwnerName());
				   
				// Each rewritten string is wrapped as UnparsedSql so Liquibase passes the text
				// through without further parsing.
				stmts.add(new UnparsedSql(sqlString));
			}

            return stmts.toArray(new Sql[]{});
		}

		// Reached only when neither stored nor generated SQL exists.
		return new Sql[0];
	}

    /**
     * Subclasses choose create or drop here; validate and generateSql both branch on it.
     */
    public abstract ACTIONS createOrDrop();
}
