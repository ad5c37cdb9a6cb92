/*
 * Records each logged Liquibase change in an action log table as it moves through its lifecycle.
 * willRun builds a logging statement for the change through ActionLogTableManager and runs it.
 * ran, markedRan, runFailed, willRollback, rolledBack and rollbackFailed instead build an UPDATE
 * that writes a status word onto the highest-sequence row for that changeset. Errors raised while
 * building or executing a log statement are passed to LbUtils.addError instead of being thrown.
 * The two failure callbacks also commit, so their status rows outlast the failed run.
 */
package oracle.dbtools.raptor.liquibase.changelog.visitor;

import com.google.common.base.Throwables;

import liquibase.Scope;
import liquibase.change.Change;
import liquibase.change.core.RawSQLChange;
import liquibase.changelog.ChangeSet;
import liquibase.changelog.DatabaseChangeLog;
import liquibase.changelog.visitor.ChangeExecListener;
import liquibase.changelog.visitor.ChangeLogSyncListener;
import liquibase.changelog.visitor.DefaultChangeExecListener;
import liquibase.database.Database;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.sql.Sql;
import liquibase.sqlgenerator.SqlGeneratorFactory;
import liquibase.statement.SqlStatement;

import oracle.dbtools.raptor.liquibase.actionlogging.ActionLogTableManager;
import oracle.dbtools.raptor.liquibase.ext.ora.change.AbstractOracleChange;
import oracle.dbtools.raptor.liquibase.ext.ora.change.CreateInternalSxmlChange;
import oracle.dbtools.raptor.liquibase.ext.ora.change.DropInternalSxmlChange;
import oracle.dbtools.raptor.liquibase.ext.ora.change.LogOracleActionChange;
import oracle.dbtools.raptor.liquibase.ext.ora.change.LogOracleSyncChange;
import oracle.dbtools.raptor.liquibase.ext.ora.change.RunInternalScriptChange;
import oracle.dbtools.raptor.liquibase.ext.ora.statement.LogOracleActionStatement;
import oracle.dbtools.raptor.liquibase.util.LbUtils;

/**
 * This executes immediately before (willRun) and after every change (ran)
 * We keep track of all the actions in the action table.
 *
 *
 */
public class OracleChangeExecListener extends DefaultChangeExecListener implements ChangeLogSyncListener {


	/**
	 * Schema name used when no schema can be resolved; getUpdateChange compares against it to
	 * choose how the table placeholder is replaced.
	 */
	public static final String UNKNOWN = "UNKNOWN";
	public static final String ORACLE_CHANGE_EXEC_LISTENER = "OracleChangeExecListener";
	/**
	 * Source type given to every LogOracleActionStatement built here, each of which carries a SQL
	 * string as its source.
	 */
	public final static String STRING = "STRING";

	public OracleChangeExecListener() {
		// Starts with no delegate listeners; the empty array goes to the parent.
		super(new ChangeExecListener[0]);
	}


	@Override
	public void willRollback(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database) {
		super.willRollback(changeSet, databaseChangeLog, database);
		// Each change of the changeset is logged as WILL_RB; a failure on one change is recorded
		// and the loop moves on to the next.
		for(Change change : changeSet.getChanges()) {
			// RawSQLChange is itself listed in shouldNotLog, so it passes only through the second
			// clause, while the internal Oracle changes are filtered out.
			if((change instanceof AbstractOracleChange && !shouldNotLog(change)) || change instanceof RawSQLChange) {
				try {
					doUpdate(getUpdateChange(change,database, "WILL_RB"), database);
				} catch (Exception e) {
					LbUtils.addError(ORACLE_CHANGE_EXEC_LISTENER, e);
				}
			}
		}
	}

	@Override
	public void rolledBack(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database) {
		super.rolledBack(changeSet, databaseChangeLog, database);
		for(Change change : changeSet.getChanges()) {
			if((change instanceof AbstractOracleChange && !shouldNotLog(change)) || change instanceof RawSQLChange) {
				try {
					doUpdate(getUpdateChange(change,database,"ROLLED_BACK"), database);
				} catch (Exception e) {
					LbUtils.addError(ORACLE_CHANGE_EXEC_LISTENER, e);
				}
			}
		}
	}

	@Override
	public void willRun(Change change, ChangeSet changeSet, DatabaseChangeLog changeLog, Database database) {
		super.willRun(change,changeSet,changeLog,database);
        // Only willRun uses getCreateChange; every other callback only updates a status by
        // changeset id, author and file.
        if((change instanceof AbstractOracleChange && !shouldNotLog(change)) || change instanceof RawSQLChange) {
        	try {
				doUpdate(getCreateChange(change,database), database);
			} catch (Exception e) {
				LbUtils.addError(ORACLE_CHANGE_EXEC_LISTENER, e);
			}
        }

	}

	@Override
	public void ran(Change change, ChangeSet changeSet, DatabaseChangeLog changeLog, Database database) {
		super.ran(change,changeSet,changeLog,database);
		if((change instanceof AbstractOracleChange && !shouldNotLog(change)) || change instanceof RawSQLChange) {
        	try {
				doUpdate(getUpdateChange(change, database, "RAN"),database);
			} catch (Exception e) {
				LbUtils.addError(ORACLE_CHANGE_EXEC_LISTENER, e);
			}
        }
	}

	@Override
    public void runFailed(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database, Exception exception) {
		super.runFailed(changeSet, databaseChangeLog, database, exception);
		// The failure is reported per changeset, so every loggable change in the set is marked
		// FAILED, including changes that had already run.
		for(Change change : changeSet.getChanges()) {
			if((change instanceof AbstractOracleChange && !shouldNotLog(change)) || change instanceof RawSQLChange) {
	        	try {
					doUpdate(getUpdateChange(change, database, "FAILED"),database);
				} catch (Exception e) {
					LbUtils.addError(ORACLE_CHANGE_EXEC_LISTENER, e);
				}
	        }
		}
		
		
		//Make sure this gets committed after failure!!
		try {
			// Commits on the connection held by the current LbUtils command, not on the database
			// argument; a commit error is only recorded.
			LbUtils.getCommand().getDb().commit();
		} catch (Exception e) {
			LbUtils.addError(ORACLE_CHANGE_EXEC_LISTENER, e);
		}
	}

	@Override
	public void rollbackFailed(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database,
			Exception e) {
		super.rollbackFailed(changeSet, databaseChangeLog, database, e);
		for(Change change : changeSet.getChanges()) {
			// This check does not call shouldNotLog, so every AbstractOracleChange, internal ones
			// included, gets an RB_FAILED update here.
			if((change instanceof AbstractOracleChange) || (change instanceof RawSQLChange)) {
				try {
					doUpdate(getUpdateChange(change, database, "RB_FAILED"),database);
				} catch (Exception e1) {
					LbUtils.addError(ORACLE_CHANGE_EXEC_LISTENER, e1);
				}
			}
		}
		//Make sure this gets committed after failure!!
		try {
			LbUtils.getCommand().getDb().commit();
		} catch (Exception e1) {
			LbUtils.addError(ORACLE_CHANGE_EXEC_LISTENER, e1);
		}
	}

	@Override
	public void markedRan(ChangeSet changeSet, DatabaseChangeLog databaseChangeLog, Database database) {
		super.markedRan(changeSet, databaseChangeLog, database);
		for(Change change : changeSet.getChanges()) {
			if((change instanceof AbstractOracleChange && !shouldNotLog(change)) || change instanceof RawSQLChange) {
	        	try {
					// Uses the same RAN status as ran, so a changeset marked as run reads the same
					// in the log as one that executed.
					doUpdate(getUpdateChange(change, database, "RAN"),database);
				} catch (Exception e) {
					LbUtils.addError(ORACLE_CHANGE_EXEC_LISTENER, e);
				}
	        }
		}
	}

	/**
	 * Raw SQL changes hand their own SQL text to ActionLogTableManager; Oracle changes are first
	 * turned into statements, and the SQL of the first one is used.
	 */
	private SqlStatement getCreateChange(Change change, Database database) throws DatabaseException {
		if(change instanceof RawSQLChange) {
			ActionLogTableManager tm = new ActionLogTableManager(database);
			String sql = ((RawSQLChange) change).getSql();
			String actionLogging = tm.getActionLogSql((RawSQLChange) change,sql);
	    	LogOracleActionStatement log = new LogOracleActionStatement();
	    	log.setSource(actionLogging);
	    	log.setSourceType(STRING);
	    	return log;
		}
		
		if(change instanceof AbstractOracleChange && !shouldNotLog(change)) {
			String sql;
			ActionLogTableManager tm = new ActionLogTableManager(database);
			SqlStatement[] statements = change.generateStatements(database);
			// Only statements[0] is logged: a change generating three statements records the SQL
			// of the first only, and a change generating none raises a DatabaseException.
			if(statements.length > 0) {
				SqlStatement statement = statements[0];
				
				try {
					Sql[] sqls = SqlGeneratorFactory.getInstance().generateSql(statement, database);
					if(sqls.length > 0) {
						// Generation runs a second time here instead of reusing sqls, and only the
						// first Sql's text is kept.
						sql = SqlGeneratorFactory.getInstance().generateSql(statement, database)[0].toSql();
					} else {
						sql = "No sql generated for change.";
					}
				}
				catch(Exception e) {
					// Any generation error becomes a DatabaseException with a fixed message, and
					// the original exception is not attached.
					throw new DatabaseException("Unable to determine SQL for logging, Please verify your search path is correct.");
				}
				String actionLogging = tm.getActionLogSql(statement,sql);
		    	
		    	LogOracleActionStatement log = new LogOracleActionStatement();
		    	log.setSource(actionLogging);
		    	log.setSourceType(STRING);
		    	return log;
			}
			else {
				throw new DatabaseException("Unable to determine SQL for logging, Please verify your search path is correct.");
			}
		}
		
        // Reached for changes that are neither raw SQL nor loggable Oracle changes; doUpdate
        // rejects this null with a RuntimeException.
        return null;
	}

	/**
	 * Lists the change types the Oracle-change branches skip; callers let RawSQLChange through
	 * separately.
	 */
	private boolean shouldNotLog(Change change) {
		return change instanceof CreateInternalSxmlChange ||
		change instanceof RunInternalScriptChange ||
		change instanceof DropInternalSxmlChange ||
		change instanceof LogOracleSyncChange ||
		change instanceof LogOracleActionChange ||
		change instanceof RawSQLChange;
	}

	private void doUpdate(SqlStatement statement, Database database) throws DatabaseException {
		if(statement == null) {
			throw new RuntimeException("No logging statement, log a bug!");
		}
		Executor exec;
		try {
			// Runs through the jdbc executor of the current Scope; failures are reported with
			// their stack trace and recorded, not rethrown.
			exec = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
			exec.execute(statement);
		} catch (Exception e) {
			LbUtils.report(Throwables.getStackTraceAsString(e));
			LbUtils.addError(ORACLE_CHANGE_EXEC_LISTENER, e);
		}
		
	}

	private String getExecType(String status) {
		switch(status) {
			case "RAN":
				return ChangeSet.ExecType.EXECUTED.name();
			case "FAILED":
			case "RB_FAILED":
			case "WILL_RB":
			case "ROLLED_BACK":
				return ChangeSet.ExecType.FAILED.name();
			default:
				return null;
		}
		
	}

	// Doubles single quotes so the value can sit inside a SQL string literal
	private static String escapeLiteral(String value) {
		return value == null ? null : value.replace("'", "''");
	}

	private SqlStatement getUpdateChange(Change change, Database database,String status) {
		if((change instanceof AbstractOracleChange && !shouldNotLog(change)) || change instanceof RawSQLChange) {

			String schema;
			try {
				// Schema lookup order: the Liquibase schema of the command's database, then the
				// current connection's schema, then the base connection's, then UNKNOWN.
				schema = LbUtils.getLiquibaseSchema(LbUtils.getCommand().getDb());
			} catch (Exception e) {

				try {
					if (LbUtils.getConfig().getContext().getCurrentConnection() != null) {
						schema = LbUtils.getConfig().getContext().getCurrentConnection().getSchema();
					} else if (LbUtils.getConfig().getContext().getBaseConnection() != null) {
						schema = LbUtils.getConfig().getContext().getBaseConnection().getSchema();
					} else {
						schema = UNKNOWN;
					}
				} catch (Exception ex) {
					schema = UNKNOWN;
				}
			}

			// Values are placed inside quoted literals below, so an id such as it's becomes it''s.
			String id = escapeLiteral(change.getChangeSet().getId());
			String author = escapeLiteral(change.getChangeSet().getAuthor());
			String filePath = escapeLiteral(change.getChangeSet().getFilePath());
			// Only the row with the highest sequence for the changeset is targeted, and only if it
			// is not FAILED: with rows of sequence 1, 2 and 3 where row 3 is FAILED, nothing is
			// updated.
			String sql = "update " + schema + ".%DATABASECHANGELOG%_ACTIONS set status = '" + status+ "' where "
					+ "id = '"+ id+"' and author = '"+author+"' and filename = '"+filePath
					+ "' and status != 'FAILED' "
					+ " and sequence = (select max(sequence) from " + schema + ".%DATABASECHANGELOG%_ACTIONS where id = '"+ id+"' and author = '"+author+"' and filename = '"+filePath+"')";

			// With a resolved schema only the placeholder is swapped for the changelog table name,
			// keeping the schema prefix and dot; the UNKNOWN branch swaps the dot together with
			// the placeholder.
			if(UNKNOWN.equals(schema)) {
				sql = sql.replace(".%DATABASECHANGELOG%", database.getDatabaseChangeLogTableName());
			} else {
				sql = sql.replace("%DATABASECHANGELOG%", database.getDatabaseChangeLogTableName());
			}
			
	    	LogOracleActionStatement log = new LogOracleActionStatement();
	    	log.setSource(sql);
	    	log.setSourceType(STRING);
	    	return log;
		}
		// Returned for changes that are not logged; doUpdate turns null into a RuntimeException,
		// which the callbacks catch.
		return null;
	}

}
