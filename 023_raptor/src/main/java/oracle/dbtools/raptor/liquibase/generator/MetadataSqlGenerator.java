/*
 * Turns captured Oracle object statements into runnable SQL for Liquibase, from either
 * PL/SQL-style source text or SXML documents compared with the live database. Each public method
 * first builds a raw create or drop string from one of three places: the statement source, the
 * action log entry fetched by getAction, or DbmsMetaUtils metadata calls. Most then pass it
 * through metadata_cleanup, which does per-type text repairs, terminator handling, EDITIONABLE
 * removal and owner replacement with %USER_NAME%. Exceptions are logged and rethrown, and most
 * paths turn a missing result into SAME_OBJECT_MESSAGE.
 */
package oracle.dbtools.raptor.liquibase.generator;

import java.io.IOException;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import liquibase.Scope;
import liquibase.database.Database;
import liquibase.database.core.OracleDatabase;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.executor.LoggingExecutor;
import liquibase.sql.Sql;
import liquibase.sql.UnparsedSql;

import oracle.dbtools.common.utils.Version;
import oracle.dbtools.db.DefaultConnectionIdentifier;
import oracle.dbtools.db.VersionTracker;
import oracle.dbtools.raptor.liquibase.actionlogging.ActionLogTableManager;
import oracle.dbtools.raptor.liquibase.ext.ora.statement.AbstractOracleStatement;
import oracle.dbtools.raptor.liquibase.ext.ora.statement.RunApexScriptStatement;
import oracle.dbtools.raptor.liquibase.ext.ora.statement.RunOracleScriptStatement;
import oracle.dbtools.raptor.liquibase.ext.ora.statement.RunOrdsScriptStatement;
import oracle.dbtools.raptor.liquibase.util.DbmsMetaUtils;
import oracle.dbtools.raptor.liquibase.util.LbUtils;
import oracle.dbtools.raptor.liquibase.util.LiquibaseStringUtils;
import oracle.dbtools.raptor.liquibase.util.QueryUtils;
import oracle.dbtools.util.Logger;

public class MetadataSqlGenerator {

	protected static final String CREATE = "CREATE";

	/**
	 * Emitted as the whole statement when the generated SQL is null or blank, so callers still get
	 * a statement that runs as a comment.
	 */
	protected static final String SAME_OBJECT_MESSAGE = "-- object is the same nothing to do";

	/**
	 * Only static methods are used; the private constructor blocks instances.
	 */
	private MetadataSqlGenerator() {
	}

	/**
	 * Builds create DDL from the statement source: grants, jobs and comments pass through as
	 * written. Other types get a "CREATE " prefix, or "CREATE OR REPLACE " when replaceIfExists is
	 * TRUE, unless the first 15 upper-cased characters already contain CREATE or ALTER. Example:
	 * "PROCEDURE p AS BEGIN NULL; END;/" with replace set becomes "CREATE OR REPLACE PROCEDURE p
	 * AS BEGIN NULL; END;" before cleanup.
	 */
	public static Sql[] getCreateSqlPlSql(AbstractOracleStatement statement, Database database) {
		StringBuilder sql = new StringBuilder();
		try {
			if (!("ROLE_GRANT".equals(statement.getObjectType())) && !("SYSTEM_GRANT".equals(statement.getObjectType())) 
					&& !("OBJECT_GRANT".equals(statement.getObjectType()))&& !("JOB".equals(statement.getObjectType()))
					&& !("COMMENT".equals(statement.getObjectType()))
					&& !statement.getSource().toUpperCase().substring(0, 15).contains("CREATE")
					&& !statement.getSource().toUpperCase().substring(0, 15).contains("ALTER")) {
				sql.append("CREATE ");
				// The null check is needed because the Boolean is unboxed; null counts as no
				// replace.
				if (null != statement.getReplaceIfExists() && statement.getReplaceIfExists())
					sql.append("OR REPLACE ");
			}

			sql.append(statement.getSource());

			String outSql = sql.toString();
			// remove the terminator following END;
			if (outSql.contains("END;/")) {
				outSql = outSql.replace("END;/", "END;");
			}
			if (outSql.contains("end;/")) {
				outSql = outSql.replace("end;/", "end;");
			}
			// in the case of triggers that enable or disable we need a trailing slash.
			if (outSql.contains("\nALTER")) {
				// Puts a slash line before each ALTER that starts a line, so the PL/SQL block
				// before it is terminated: "END;\nALTER TRIGGER t ENABLE" becomes "END;\n/ \nALTER
				// TRIGGER t ENABLE".
				outSql = outSql.replace("\nALTER", "\n/ \nALTER");
			}
			if (outSql.contains("\nalter")) {
				outSql = outSql.replace("\nalter", "\n/ \nalter");
			}
			outSql = metadata_cleanup(statement, outSql, database);
			
			if (null == outSql || outSql.trim().isEmpty())
				return new Sql[] { new UnparsedSql(SAME_OBJECT_MESSAGE) };
			return new Sql[] { new UnparsedSql(outSql) };
		} catch (Exception e) {
			// The method declares no checked exceptions, so this rethrow can only pass on
			// unchecked ones.
			Logger.warn(MetadataSqlGenerator.class,e);

			throw e;
		}
	}

	// simple method for cleanup of source for metadata features
	private static String metadata_cleanup(AbstractOracleStatement stmt, String sql, Database database) {
		// Applies its steps in a fixed order: type-specific repairs, EDITIONABLE removal on old
		// databases, and then semicolon trimming and re-adding. After those come slash terminators
		// for PL/SQL units, an early return for the changelog action and detail objects, and
		// finally owner replacement. Null or empty input returns null.
		if (null != sql && !sql.isEmpty()) {
			String fixed = sql;
			// actions contains badly formed create sql with replaced deletes on drag/drop
			// or view create/alter
			if ("TABLE".equals(stmt.getObjectType())) {
				// remove unneeded ,
				fixed = fixed.replaceAll(",\\s+\\);", ");\n");
				// remove bad syntax
				fixed = fixed.replace("COMPRESS Y ENABLE", "COMPRESS ENABLE");
				// remove to be added alters and turn in to an alter
				String pattern = "TABLESPACE\\s(\\S*)\\s*ALTER";
				Pattern r = Pattern.compile(pattern);
				// The pattern runs on the original sql, not on fixed. Example: "TABLESPACE USERS
				// ALTER" splits into three words and becomes "TABLESPACE USERS;\nALTER". An empty
				// tablespace name gives only two words and is skipped.
				Matcher m = r.matcher(sql);
				if (m.find()) {
					String changeMe = m.group(0);
					String words[] = changeMe.split("\\s+");
					if (3 == words.length) {
						changeMe = words[0] + " " + words[1] + ";\n" + words[2];
						fixed = fixed.replace(m.group(0), changeMe);
					}
				}
				// capture case where on table alter, first drop foreign key then alter, re-adds
				// unnecessary alters and moves code down order so it works
				String[] sqls = sql.split("/");
				// Splits on every "/" and acts only on exactly two pieces. When the second drops a
				// constraint and the first drops columns, they are swapped so the constraint is
				// dropped first. The new text is rebuilt from the original sql, so it replaces
				// every earlier repair held in fixed.
				if (2 == sqls.length) {
					CharSequence cs = sqls[0].trim();
					CharSequence cs1 = sqls[1].trim();
					if (Pattern.matches("ALTER TABLE\\s\\S*\\sDROP CONSTRAINT.*", cs1)
							&& Pattern.matches("ALTER TABLE\\s\\S*\\sDROP \\(.*", cs)) {
						fixed = sqls[1] + System.lineSeparator() + "/" + System.lineSeparator() + sqls[0]
								+ System.lineSeparator() + "/" + System.lineSeparator();
					}
				}
			}
			if ("DB_LINK".equals(stmt.getObjectType())) {
				// put in original password place holder
				fixed = fixed.replace("VALUES ':1'", "\"<PASSWORD>\"");
			}
			if ("VIEW".equals(stmt.getObjectType())) {
				// remove bad empty col commented out schema
				fixed = fixed.replaceAll("(?s)(\\(.+?\"\".+?\\).+?)", "");
			}

			if ("TRIGGER".equals(stmt.getObjectType())) {
				// A LoggingExecutor means the SQL is being written out as a script rather than
				// executed, which is when SQLcl-style terminators matter.
				Executor exec = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
				// repair trigger with bad END; moved in front of or enable/disable
				fixed = fixed.replace("END;\\s*ALTER TRIGGER", "END;\n/ALTER TRIGGER");
				if ((exec instanceof LoggingExecutor)) { // for sqlCl on last line need an empty line for run command to
																									// work
					if (fixed.trim().endsWith("/"))
						fixed = fixed.replaceAll("/\\s*$", "/     \n--");
				}
			}
			
			boolean no_edition = false;
			// Needs the live Liquibase connection. Databases whose version compares below "13" get
			// the EDITIONABLE keyword removed.
			Version ver = VersionTracker.getDbVersion(DefaultConnectionIdentifier.createIdentifier(LbUtils.getLbConnection().getUnderlyingConnection()));
			if (0 > (ver.compareTo(new Version("13")))) {
				no_edition = true;
			}

			if (no_edition) {
				fixed = fixed.replace("EDITIONABLE ", "");
			}

			// remove trailing ; put back if needed.
			while (fixed.trim().endsWith(";")) {
				fixed = fixed.substring(0, fixed.length()-1);
			}
			// Types listed in SchemaGenerator.ddlChangeTypes get exactly one ";" back unless the
			// text ends in a slash.
			if (SchemaGenerator.ddlChangeTypes.containsKey(stmt.getObjectType())) {
				if (!fixed.trim().endsWith("/"))
					fixed = fixed.concat(";");
			}

			if ("PROCEDURE".equals(stmt.getObjectType()) || "FUNCTION".equals(stmt.getObjectType()) || "PACKAGE_SPEC".equals(stmt.getObjectType())|| "PACKAGE_BODY".equals(stmt.getObjectType())) {
				Executor exec = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
				if ((exec instanceof LoggingExecutor)) {
					// Unit text in logging mode always ends with a slash followed by a comment
					// line, adding the slash if it was absent.
					if (fixed.trim().endsWith("/"))
						fixed = fixed.replaceAll("/\\s*$", "/     \n--");
					else
						fixed += "\n/     \n--";
				}
			}
			// if not current user then in script replace with place holder.
			String schema;
			try {
				schema = (LbUtils.getLbConnection().getConnectionUserName());
			} catch (Exception e) {
				// Any failure reading the user name is treated as having no schema, which skips
				// owner replacement below.
				schema = null;
			}
			// The changelog's own action table and details view are named from the changelog table
			// name plus these suffixes. They return early without owner replacement, and when a
			// user is known the empty qualifier ""."" is removed.
			String tab = database.getDatabaseChangeLogTableName() + "_ACTIONS";
			String view = database.getDatabaseChangeLogTableName() + "_DETAILS";
			if (null == schema || schema.isEmpty()) {
				if (tab.equals(stmt.getObjectName()))
					return fixed;
				if (view.equals(stmt.getObjectName()))
					return fixed;
			} else {
				if (tab.equals(stmt.getObjectName()))
					return fixed.replace("TABLE \"\".", "TABLE ");
				if (view.equals(stmt.getObjectName()))
					return fixed.replace("VIEW \"\".", "VIEW ");
			}

			// Replaces this object's owner qualifier with %USER_NAME%, keeping any quotes. With
			// owner HR, object EMP and user SCOTT, "HR"."EMP" becomes "%USER_NAME%"."EMP". Owner
			// and name are used as regex text.
			if (null != schema && !Objects.equals(stmt.getOwnerName(), schema)) {
				fixed = fixed.replaceAll("(\"?)" + stmt.getOwnerName() + "(\"?)(\\.\"?" + stmt.getObjectName() + "\"?)",
						"$1%USER_NAME%$2" + "$3");
			}
			return fixed;
		}
		return null;
	}

	/**
	 * Produces DDL from an SXML payload. Views, and objects not found in the target schema, get
	 * full create DDL converted from the SXML. Existing objects are diffed, with the database's
	 * SXML as source and the payload as destination, to give ALTER statements.
	 */
	public static Sql[] getCreateSqlSxml(AbstractOracleStatement stmt, Database database) throws Exception {
		try {
			Connection conn = LbUtils.getLbConnection().getUnderlyingConnection();

			String oName = stmt.getObjectName();
			String oType = stmt.getObjectType();
			String destXml = stmt.getSource();

			// Existence is checked in the schema LbUtils.getUserSchema resolves from the statement
			// owner and the database default schema.
			boolean exists = QueryUtils.doesObjectExist(conn, oName, oType,
					LbUtils.getUserSchema(stmt.getOwnerName(), database.getDefaultSchemaName()));
			String sql = null;
			// views and objects not yet in the database get their ddl straight from the sxml
			if ("VIEW".equalsIgnoreCase(oType) || !exists) {
				sql = DbmsMetaUtils.getDdlFromXmlorSxml(conn, destXml, oType, "sxml");
			} else {
				String sourceXml = DbmsMetaUtils.getSxmlFromDb(conn, stmt.getObjectType(), stmt.getObjectName());
				sql = DbmsMetaUtils.getAlterDdl(conn, sourceXml, destXml, stmt.getObjectType());
				// The diff reports errors as a comment starting "-- ORA-nnnnn:"; any five-digit
				// code is caught here.
				Pattern p = Pattern.compile("(?s)^--\\s(ORA-[0-9][0-9][0-9][0-9][0-9]):\\s(.*)/");
				// check and throw exception if error in ddl.
				Matcher m = p.matcher(Objects.requireNonNullElse(sql, "")); 
				// Group 1 is the error code, such as "ORA-31600", and group 2 is the text up to
				// the last "/". They become the SQLException reason and SQLState.
				if (m.find()) {
					String err = m.group(1);
					String msg = m.group(2);
					throw new SQLException(msg, err);
				}

				if (sql == null) {
					// A null diff result means no differences, so a comment is used instead.
					sql = "-- Objects are the the same, no work to do";
				}
			}
			sql = metadata_cleanup(stmt, sql, database);
			
			if (null == sql || sql.isEmpty()) {
				sql = SAME_OBJECT_MESSAGE;
			}
			sql = LiquibaseStringUtils.trimEndofSql(sql);
			return new Sql[] { new UnparsedSql(sql) };
		} catch (Exception e) {
			Logger.warn(MetadataSqlGenerator.class,LbUtils.getRoot(e));
			throw LbUtils.getRoot(e);
		}
	}

	/**
	 * Produces rollback SQL. Script statements yield an empty array. If the action log holds an
	 * entry for this change set, that text is replayed, except for DB links, whose password cannot
	 * be regenerated. Without one, a type-specific inverse is built: a scheduler drop for JOB, a
	 * blanked comment, a constraint DROP, a REVOKE, or otherwise a generic DROP.
	 */
	public static Sql[] getDropSqlPlSql(AbstractOracleStatement statement, Database database)
			throws SQLException, IOException, DatabaseException {
		String oName = null;

		StringBuilder sql = new StringBuilder();
		if (statement instanceof RunOracleScriptStatement || statement instanceof RunApexScriptStatement
				|| statement instanceof RunOrdsScriptStatement) {
			return new Sql[0];
		}
		try {
			// The "%OBJECT_NAME%" placeholder counts as no name, leaving oName null.
			if (null != statement.getObjectName() && !"%OBJECT_NAME%".equals(statement.getObjectName())) {
				oName = statement.getObjectName();
			}
			String action = getAction(statement, database);
			String outSql = null;

			if (null != action && !action.isEmpty()) {
				if ("DB_LINK".equals(statement.getObjectType())) { // can not get ddl for password attribute, so do not
																														// emit create.
					outSql = null;
				} else {
					if (Boolean.TRUE.equals(statement.getReplaceIfExists())) {
						if (!action.toUpperCase().contains("CREATE OR REPLACE")) { // If replace if exists is true and
																																			// payload not cr replace force it to cr
																																			// replace
							action = action.replaceFirst("(?i)\\bCREATE\\b", "CREATE OR REPLACE");
						}
					}
					action = metadata_cleanup(statement, action, database);
					sql.append(action);
					outSql = sql.toString();
				}

			} else {
				if ("JOB".equals(statement.getObjectType())) {
					String subType = QueryUtils.getSchedulerObjectType(oName, database);
					if (null!=subType) {
						// Example: subType "JOB" and name O'X give "BEGIN DBMS_SCHEDULER.drop_job
						// (job_name => 'O''X' ,FORCE=>TRUE); end;". A null subType leaves the
						// builder empty, and an empty string is returned rather than
						// SAME_OBJECT_MESSAGE.
						sql.append("BEGIN DBMS_SCHEDULER.drop_").append(subType.toLowerCase()).append(" (").append(subType.toLowerCase()).append("_name => '").append(String.valueOf(oName).replace("'", "''")).append("' ,FORCE=>TRUE); end;");
					}
				} else if ("COMMENT".equals(statement.getObjectType())) {
					if (null != statement.getSource()) {
						// remove the comment and replace with ''
						sql.append(LiquibaseStringUtils.trimEndofSql(statement.getSource().replaceAll("'.*'", "''")));
					}
				} else if ("REFCONSTRAINT".equalsIgnoreCase(statement.getObjectType())) {
					String dropsql = statement.getSource();
					if (null!=dropsql) {
						dropsql = dropsql.replaceFirst("(\\s)ADD(\\s)", "$1DROP$2");
						int loc = dropsql.indexOf("FOREIGN KEY");
						// Example: ALTER TABLE "T" ADD CONSTRAINT "FK1" FOREIGN KEY (C) ...
						// becomes ALTER TABLE "T" DROP CONSTRAINT "FK1". The cut ends before the
						// character preceding FOREIGN KEY.
						sql.append(dropsql, 0, (loc-1));
					}
					
				} else if ("GRANT".equalsIgnoreCase(statement.getObjectType())) {
					String dropsql = statement.getSource();
					if (null!=dropsql) {
						// Every "GRANT" becomes "REVOKE", but only the first TO is changed: "GRANT
						// SELECT ON T TO U" becomes "REVOKE SELECT ON T FROM U".
						dropsql = dropsql.replace("GRANT", "REVOKE");
						// The TO keyword becomes FROM.
						dropsql = dropsql.replaceFirst("(\\s)TO(\\s)", "$1FROM$2");
						sql.append(dropsql);
					}
				} else {
					// getDrop returns null for non-Oracle databases, and append turns that into
					// the text "null", which the check below catches.
					sql.append(getDrop(statement, database));
				}

				outSql = sql.toString();
			}
			if (null == outSql || "null".equals(outSql))
				return new Sql[] { new UnparsedSql(SAME_OBJECT_MESSAGE) };
			return new Sql[] { new UnparsedSql(outSql) };
		} catch (Exception e) {
			Logger.warn(MetadataSqlGenerator.class,e);
			throw e;
		}
	}

	/**
	 * Builds a drop owned by the %USER_NAME% placeholder, spelling the type through
	 * SchemaGenerator.typeNameTransform when it has an entry. Example: TABLE EMP gives DROP TABLE
	 * "%USER_NAME%"."EMP" CASCADE CONSTRAINTS.
	 */
	private static String getDrop(AbstractOracleStatement statement, Database database) {
		if (!(database instanceof OracleDatabase)) {
			return null;
		}
		StringBuilder sql = new StringBuilder();
		sql.append("DROP ");
		if (SchemaGenerator.typeNameTransform.containsKey(statement.getObjectType())) {
			sql.append(SchemaGenerator.typeNameTransform.get(statement.getObjectType())).append(" ");
		} else {
			sql.append(statement.getObjectType()).append(" ");
		}

		sql.append("\"").append("%USER_NAME%").append("\"."); // default to current user. TODO find connection user name
		sql.append("\"").append(statement.getObjectName()).append("\"");
		if ("TABLE".equals(statement.getObjectType()))
			sql.append(" CASCADE CONSTRAINTS");
		return sql.toString();
	}

	/**
	 * Materialized view logs are dropped by rewriting their create DDL. Other types use the logged
	 * SXML payload: the result of getDdlFromDb is the first argument to getAlterDdl and the
	 * payload the second, the reverse of the create path. With no payload, a generic DROP is
	 * built.
	 */
	public static Sql[] getDropSqlSxml(AbstractOracleStatement statement, Database database)
			throws SQLException, IOException, DatabaseException {
		StringBuilder sql = new StringBuilder();
		try {
			Connection conn = ((JdbcConnection) database.getConnection()).getUnderlyingConnection();
			String destXml;
			String oType = statement.getObjectType();
			String outSql = null;
			if ("MATERIALIZED_VIEW_LOG".equals(oType)) {
				String create = DbmsMetaUtils.getDdlFromXmlorSxml(conn, statement.getSource(),
						statement.getObjectType(), "sxml");
				if (create != null) {
					// replace create with drop
					String drop = (create.replace("CREATE", "DROP"));
					// keep the drop up through the fourth double quote
					int loc = LiquibaseStringUtils.nthOccurrence(drop, '\"', 4);
					// Example: DROP MATERIALIZED VIEW LOG ON "HR"."EMP" ... is cut just after the
					// fourth quote, which closes "EMP".
					drop = drop.substring(0, loc + 1);
					outSql = drop;
				} else {
					throw new DatabaseException("Unable top produce drop sql;");
				}
			} else {
				destXml = DbmsMetaUtils.getDdlFromDb(((JdbcConnection) database.getConnection()).getUnderlyingConnection(),
						statement.getObjectType(), statement.getObjectName());
				// This is where a sxml payload is captured and used
				String logSxml = getAction(statement, database);
				// if no sxml / tsxml payload, then do drag/drop
				if (null != logSxml && !logSxml.trim().isEmpty()) {
					String sourceXml = logSxml;
					// A null diff becomes an empty string, which cleanup then returns as null.
					sql.append(Objects.toString(DbmsMetaUtils.getAlterDdl(conn, destXml, sourceXml, statement.getObjectType()), ""));
				} else {
					sql.append(getDrop(statement, database));
				}
				outSql = metadata_cleanup(statement, sql.toString(), database);
			}
			if (null == outSql || "null".equals(outSql))
				return new Sql[] { new UnparsedSql(SAME_OBJECT_MESSAGE) };
			return new Sql[] { new UnparsedSql(outSql) };
		} catch (Exception e) {
			Logger.warn(MetadataSqlGenerator.class,e);
			throw e;
		}
	}

	/**
	 * A new log manager is built per call, and the entry is looked up by change set id, author and
	 * file.
	 */
	private static String getAction(AbstractOracleStatement statement, Database database) 
			throws DatabaseException, SQLException, IOException {
		ActionLogTableManager tm;
		tm = new ActionLogTableManager(database);
		return tm.getActionFromActionLog(statement.getId(), statement.getAuthor(), statement.getFile());
	}
}
