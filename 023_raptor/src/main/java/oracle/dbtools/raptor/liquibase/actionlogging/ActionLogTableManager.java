/*
 * Creates or upgrades an Oracle table that logs the actions of Liquibase changesets, with a
 * trigger and a details view. It also builds the SQL that writes one log row per action or deletes
 * the latest row on rollback. The public constructor resolves the schema and table names and
 * configures the change objects, then checks the table right away. createUpdateLogTable picks
 * create, upgrade or refresh by counting the table's columns, and the skip flag stops repeat
 * checks once the full structure is found. Each getActionLogSql overload extracts changeset
 * metadata and hands it to genActionLoggingSql, which returns an anonymous PL/SQL block as text.
 */
package oracle.dbtools.raptor.liquibase.actionlogging;

import com.google.common.base.Throwables;

import java.io.IOException;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.time.ZoneId;
import java.time.ZoneOffset;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Base64;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Objects;

import liquibase.ChecksumVersion;
import liquibase.Scope;
import liquibase.change.core.RawSQLChange;
import liquibase.changelog.ChangeLogHistoryServiceFactory;
import liquibase.changelog.ChangeSet;
import liquibase.database.Database;
import liquibase.database.jvm.JdbcConnection;
import liquibase.exception.DatabaseException;
import liquibase.executor.Executor;
import liquibase.executor.ExecutorService;
import liquibase.executor.LoggingExecutor;
import liquibase.statement.SqlStatement;

import oracle.dbtools.raptor.liquibase.ext.ora.change.CreateInternalSxmlChange;
import oracle.dbtools.raptor.liquibase.ext.ora.change.RunInternalScriptChange;
import oracle.dbtools.raptor.liquibase.ext.ora.statement.AbstractOracleStatement;
import oracle.dbtools.raptor.liquibase.ext.ora.statement.RollbackOraclePlSqlStatement;
import oracle.dbtools.raptor.liquibase.ext.ora.statement.RollbackOracleSxmlStatement;
import oracle.dbtools.raptor.liquibase.ext.ora.statement.RunApexScriptStatement;
import oracle.dbtools.raptor.liquibase.ext.ora.statement.RunOracleScriptStatement;
import oracle.dbtools.raptor.liquibase.ext.ora.statement.RunOrdsScriptStatement;
import oracle.dbtools.raptor.liquibase.util.DbmsMetaUtils;
import oracle.dbtools.raptor.liquibase.util.LbUtils;
import oracle.dbtools.raptor.liquibase.util.LiquibaseStringUtils;
import oracle.dbtools.raptor.liquibase.util.QueryUtils;
import oracle.dbtools.raptor.scriptrunner.commands.liquibase.LBOptions;
import oracle.dbtools.util.Logger;

import org.apache.commons.lang3.RegExUtils;

/**
 * Holds the resolved schema and base table name plus prebuilt change objects; every generated
 * statement targets schema.baseName_ACTIONS, so both values must be fixed before any SQL is built.
 */
public class ActionLogTableManager {
	
	/**
	 * Placeholder inside the SQL and SXML templates; each builder swaps it for baseName before
	 * returning its text.
	 */
	protected static final String DATABASECHANGELOG = "%DATABASECHANGELOG%";
	public static final String DATABASECHANGELOG_ACTIONS = ".%DATABASECHANGELOG%_ACTIONS";
	/**
	 * Source type given to the script changes, meaning their source field holds the script text
	 * itself.
	 */
	public static final String STRING = "STRING";
	/**
	 * Bind placeholders for the dynamic insert. EXECUTE IMMEDIATE binds by position, so this order
	 * must match the column list in insertlog and the USING list below; :action fills the sql
	 * column.
	 */
	static final String ACTION_LOG_INSERT_BIND_VALUES = ":id,:author,:filename,:action,:sxml,:dep,:status,:md5sum, :dateexecuted, :exectype,:description,:comments,:tag,:labels,:contexts";
	/**
	 * PL/SQL variable names declared in the generated block, in the same positional order as the
	 * bind list above.
	 */
	static final String ACTION_LOG_INSERT_USING_VALUES = "id, author, filename, action, sxml, dep, status, md5sum, dateexecuted, exectype, description, comments, tag, labels, contexts";
	
	/**
	 * Schema that owns the log objects, without double quotes; it may be empty, in which case the
	 * builders drop the dot that would precede the table name.
	 */
	final String schema;
	
	private final CreateInternalSxmlChange CreateorUpdateLogTableChange = new CreateInternalSxmlChange();
	private final RunInternalScriptChange CreateorUpdateLogTableTriggerChange = new RunInternalScriptChange();
	/**
	 * One change object reused for the three upgrade statements, each set and executed in turn.
	 */
	private final RunInternalScriptChange UpdateLogDataChange = new RunInternalScriptChange();
	private final RunInternalScriptChange CreatePkChange = new RunInternalScriptChange();
	private final CreateInternalSxmlChange CreateorUpdateLogViewChange = new CreateInternalSxmlChange();

	private final String baseName;

	private final Database database;

	private final String addLogRecordComment;
	
	private final String MergeSqlv1;

	private final String MergeSqlv2a;
	private final String MergeSqlv2b;


	/**
	 * Set only once the table is found with its full 16 columns and the trigger and view are
	 * refreshed; afterwards createUpdateLogTable returns at once.
	 */
	private boolean skip = false;
	
	/**
	 * Sets only the names and the record comment. The merge strings stay empty, database is null,
	 * the change objects are left unconfigured and no table check runs, so only the string
	 * builders that need schema and baseName are usable.
	 */
	ActionLogTableManager(String schema, String baseName) {
		database=null;
		this.baseName=baseName;
		this.schema=schema;
		addLogRecordComment = "-- Logging Oracle Liquibase Extension actions to " + schema + "." + baseName+"_ACTIONS";
	    MergeSqlv1 = "";
	    MergeSqlv2a = "";
	    MergeSqlv2b = "";
	}
	
	/**
	 * Construction touches the database, because its last step runs createUpdateLogTable, so it
	 * can throw DatabaseException.
	 */
	public ActionLogTableManager(Database database) throws DatabaseException {
		this.database = database;
		baseName = database.getDatabaseChangeLogTableName();
		schema = getLiquibaseSchema(database);
		addLogRecordComment = "-- Logging Oracle Liquibase Extension actions to " + schema + "." + baseName+"_ACTIONS";
		
		//Used to upgrade an older actions table: fill in missing author and filename from the changelog table
        MergeSqlv1 = "MERGE INTO "+schema+"."+baseName+"_ACTIONS tt USING "+schema+"."+baseName+" st ON ( tt.id = st.id )\r\n" +
				"WHEN MATCHED THEN UPDATE SET tt.author = st.author,tt.filename = st.filename where tt.author is null or tt.filename is null;";
		//Set the status based on the SQL value containing --skipped
		MergeSqlv2a = "update "+schema+"."+baseName+"_ACTIONS SET status = 'SKIPPED' where sql is null or DBMS_LOB.SUBSTR(sql,9) = '--skipped';";
		// DBMS_LOB.SUBSTR(sql,9) reads the first nine characters, the length of '--skipped'. Rows
		// with a null or skipped sql become SKIPPED, all others RAN.
		MergeSqlv2b = "update "+schema+"."+baseName+"_ACTIONS SET status = 'RAN' where sql is not null and  DBMS_LOB.SUBSTR(sql,9) != '--skipped';";

		// Both sources embed schema and baseName, so they are built only after those fields are
		// assigned.
		final String LogTriggerSource = getLogTriggerSource();

		final String LogViewsource = getLogViewsource();

		
        //base Log Table sxml
		String LogTableSource = "<?xml version=\"1.0\" encoding=\"UTF-8\" standalone=\"no\"?><TABLE xmlns=\"http://xmlns.oracle.com/ku\" version=\"1.0\">\r\n";

	    // %DATABASECHANGELOG% in NAME is replaced further down, and %PHYSICAL_PROPERTIES% is
	    // filled by the tablespace branch.
	    LogTableSource += "   <SCHEMA>"+schema+"</SCHEMA>\n";
		LogTableSource += "   <NAME>%DATABASECHANGELOG%_ACTIONS</NAME>\r\n"
				+ "   <RELATIONAL_TABLE>\r\n"
				+ "      <COL_LIST>\r\n"
				+ "         <COL_LIST_ITEM>\r\n"
				+ "            <NAME>ID</NAME>\r\n"
				+ "            <DATATYPE>VARCHAR2</DATATYPE>\r\n"
				+ "            <LENGTH>255</LENGTH>\r\n"
				+ "            <NOT_NULL/>\r\n"
				+ "         </COL_LIST_ITEM>\r\n"
				+ "         <COL_LIST_ITEM>\r\n"
				+ "            <NAME>SEQUENCE</NAME>\r\n"
				+ "            <DATATYPE>NUMBER</DATATYPE>\r\n"
				+ "            <NOT_NULL/>\r\n"
				+ "         </COL_LIST_ITEM>\r\n"
				+ "         <COL_LIST_ITEM>\r\n"
				+ "            <NAME>SQL</NAME>\r\n"
				+ "            <DATATYPE>CLOB</DATATYPE>\r\n"
				+ "         </COL_LIST_ITEM>\r\n"
				+ "         <COL_LIST_ITEM>\r\n"
				+ "            <NAME>SXML</NAME>\r\n"
				+ "            <DATATYPE>CLOB</DATATYPE>\r\n"
				+ "         </COL_LIST_ITEM>\r\n"
				+ "         <COL_LIST_ITEM>\r\n"
				+ "            <NAME>AUTHOR</NAME>\r\n"
				+ "            <DATATYPE>VARCHAR2</DATATYPE>\r\n"
				+ "            <LENGTH>255</LENGTH>\r\n"
				+ "         </COL_LIST_ITEM>\r\n"
				+ "         <COL_LIST_ITEM>\r\n"
				+ "            <NAME>FILENAME</NAME>\r\n"
				+ "            <DATATYPE>VARCHAR2</DATATYPE>\r\n"
				+ "            <LENGTH>255</LENGTH>\r\n"
				+ "         </COL_LIST_ITEM>\r\n"
				+ "         <COL_LIST_ITEM>\r\n"
				+ "            <NAME>DEPLOYMENT_ID</NAME>\r\n"
				+ "            <DATATYPE>VARCHAR2</DATATYPE>\r\n"
				+ "            <LENGTH>10</LENGTH>\r\n"
				+ "         </COL_LIST_ITEM>\r\n"
			    + "         <COL_LIST_ITEM>\r\n"
				+ "            <NAME>STATUS</NAME>\r\n"
				+ "            <DATATYPE>VARCHAR2</DATATYPE>\r\n"
				+ "            <LENGTH>20</LENGTH>\r\n"
				+ "         </COL_LIST_ITEM>\r\n"
				+ "         <COL_LIST_ITEM>\r\n"
				+ "            <NAME>MD5SUM</NAME>\r\n"
				+ "            <DATATYPE>VARCHAR2</DATATYPE>\r\n"
				+ "            <LENGTH>35</LENGTH>\r\n"
				+ "         </COL_LIST_ITEM>\r\n"
				+ "         <COL_LIST_ITEM>\r\n"
				+ "            <NAME>DATEEXECUTED</NAME>\r\n"
				+ "            <DATATYPE>VARCHAR2</DATATYPE>\r\n"
				+ "            <LENGTH>50</LENGTH>\r\n"
				+ "         </COL_LIST_ITEM>\r\n"
				+ "         <COL_LIST_ITEM>\r\n"
				+ "            <NAME>EXECTYPE</NAME>\r\n"
				+ "            <DATATYPE>VARCHAR2</DATATYPE>\r\n"
				+ "            <LENGTH>10</LENGTH>\r\n"
				+ "         </COL_LIST_ITEM>\r\n"
				+ "         <COL_LIST_ITEM>\r\n"
				+ "            <NAME>DESCRIPTION</NAME>\r\n"
				+ "            <DATATYPE>VARCHAR2</DATATYPE>\r\n"
				+ "            <LENGTH>255</LENGTH>\r\n"
				+ "         </COL_LIST_ITEM>\r\n"
				+ "         <COL_LIST_ITEM>\r\n"
				+ "            <NAME>COMMENTS</NAME>\r\n"
				+ "            <DATATYPE>VARCHAR2</DATATYPE>\r\n"
				+ "            <LENGTH>255</LENGTH>\r\n"
				+ "         </COL_LIST_ITEM>\r\n"
				+ "         <COL_LIST_ITEM>\r\n"
				+ "            <NAME>TAG</NAME>\r\n"
				+ "            <DATATYPE>VARCHAR2</DATATYPE>\r\n"
				+ "            <LENGTH>255</LENGTH>\r\n"
				+ "         </COL_LIST_ITEM>\r\n"
				+ "         <COL_LIST_ITEM>\r\n"
				+ "            <NAME>CONTEXTS</NAME>\r\n"
				+ "            <DATATYPE>VARCHAR2</DATATYPE>\r\n"
				+ "            <LENGTH>255</LENGTH>\r\n"
				+ "         </COL_LIST_ITEM>\r\n"
				+ "         <COL_LIST_ITEM>\r\n"
				+ "            <NAME>LABELS</NAME>\r\n"
				+ "            <DATATYPE>VARCHAR2</DATATYPE>\r\n"
				+ "            <LENGTH>255</LENGTH>\r\n"
				+ "         </COL_LIST_ITEM>\r\n"

				+ "      </COL_LIST>\r\n"
				+ "      %PHYSICAL_PROPERTIES%"
				+ "   </RELATIONAL_TABLE>\r\n"
				+ "</TABLE>";

		// Replacement happens before the physical-properties substitution, and the tablespace text
		// holds no changelog placeholder.
		LogTableSource = LogTableSource.replace(DATABASECHANGELOG,baseName);

        // The key includes sequence, which the trigger numbers per changeset, so repeated runs of
        // the same id, author and filename stay unique; for example a second run of one changeset
        // gets sequence 1 beside the first run's 0.
        String PkSql="ALTER TABLE "+schema+".%DATABASECHANGELOG%_ACTIONS ADD  CONSTRAINT %DATABASECHANGELOG%_ACTIONS_PK PRIMARY KEY (id,author,filename,sequence);";
		
		PkSql = PkSql.replace(DATABASECHANGELOG,baseName);
		
		String props_ts =
		" <PHYSICAL_PROPERTIES>\n"+
		"    <HEAP_TABLE>\n"+
		"         <SEGMENT_ATTRIBUTES>\n"+
		"               <SEGMENT_CREATION_DEFERRED>\n"+
		"               </SEGMENT_CREATION_DEFERRED>\n"+
		"               <PCTFREE>10</PCTFREE>\n"+
		"               <PCTUSED>40</PCTUSED>\n"+
		"               <INITRANS>1</INITRANS>\n"+
		"               <MAXTRANS>255</MAXTRANS>\n"+
		"               <TABLESPACE>%TABLESPACE%</TABLESPACE>\n"+
		"               <LOGGING>Y</LOGGING>\n"+
		"       </SEGMENT_ATTRIBUTES>\n"+
		"       <COMPRESS>N</COMPRESS>\n"+
		"    </HEAP_TABLE>\n"+
		" </PHYSICAL_PROPERTIES>\n";
		
		// A non-empty tablespace option selects full segment attributes placed in that tablespace;
		// a missing or empty option leaves a bare HEAP_TABLE with default storage.
		if ( null != LbUtils.getCommand().getOptionValue( LBOptions.Options.LIQUIBASE_TABLESPACE_NAME )  &&
				! "".equals( LbUtils.getCommand().getOptionValue( LBOptions.Options.LIQUIBASE_TABLESPACE_NAME ))) {
			props_ts = props_ts.replace("%TABLESPACE%", Objects.requireNonNullElse((String) LbUtils.getCommand().getOptionValue( LBOptions.Options.LIQUIBASE_TABLESPACE_NAME ),""));
			LogTableSource = LogTableSource.replace("%PHYSICAL_PROPERTIES%", props_ts);
		}else {
			String props_no_ts =
					"      <PHYSICAL_PROPERTIES>\r\n"
							+ "         <HEAP_TABLE/>\r\n"
							+ "      </PHYSICAL_PROPERTIES>\r\n";
			LogTableSource = LogTableSource.replace("%PHYSICAL_PROPERTIES%", props_no_ts);
		}

		// The SXML change creates the table when absent or alters it to this definition when
		// present.
		CreateorUpdateLogTableChange.setSource(LogTableSource);
		CreateorUpdateLogTableChange.setOwnerName(schema);
		CreateorUpdateLogTableChange.setObjectType("TABLE");
		CreateorUpdateLogTableChange.setObjectName((baseName+"_ACTIONS"));

		CreateorUpdateLogTableTriggerChange.setSource(LogTriggerSource);
		CreateorUpdateLogTableTriggerChange.setOwnerName(schema);
		CreateorUpdateLogTableTriggerChange.setSourceType(STRING);
		CreateorUpdateLogTableTriggerChange.setObjectName((baseName+"_TRG"));

		CreateorUpdateLogViewChange.setSource(LogViewsource);
		CreateorUpdateLogViewChange.setOwnerName(schema);
		CreateorUpdateLogViewChange.setObjectType("VIEW");
		CreateorUpdateLogViewChange.setObjectName((baseName+"_DETAILS"));

		CreatePkChange.setSource(PkSql);
		CreatePkChange.setOwnerName(schema);
		CreatePkChange.setSourceType(STRING);
		CreatePkChange.setObjectName((baseName+"_PK"));

		// Runs last because it executes the change objects configured above.
		createUpdateLogTable();
	}
    
	/**
	 * Precedence: the Liquibase schema option, then the default schema option, then the
	 * connection's schema. Empty options count as unset, and quotes are stripped, so "\"HR\""
	 * yields HR.
	 */
	private String getLiquibaseSchema(Database database) {
		String def_schema = (String) LbUtils.getCommand().getOptionValue(LBOptions.Options.DEFAULT_SCHEMA_NAME);
		String lb_schema = (String) LbUtils.getCommand().getOptionValue(LBOptions.Options.LIQUIBASE_SCHEMA_NAME);
		if ( null != lb_schema && !lb_schema.isEmpty()) {
			return lb_schema.replace("\"", "");
		} else if ( null != def_schema && !def_schema.isEmpty()) {
			return def_schema.replace("\"", "");
		}
		return LbUtils.getSchema(database);
	}

	/**
	 * Parses text in the java.util.Date.toString layout and returns an ISO instant in UTC ending
	 * in Z. Locale.US lets English day and month names parse under any default locale; the system
	 * zone applies only when the zone text does not settle it. Other layouts throw
	 * DateTimeParseException.
	 */
	public static String getUtcTime(String localTimeString) {
		// Define the date format pattern of the input string
		String pattern = "E MMM dd HH:mm:ss z yyyy";

		// Parse the local time string into a ZonedDateTime object
		ZoneId localZone = ZoneId.systemDefault();
		DateTimeFormatter formatter = DateTimeFormatter.ofPattern(pattern, Locale.US);
		ZonedDateTime localZonedDateTime = ZonedDateTime.parse(localTimeString, formatter.withZone(localZone));

		// Convert the local time to UTC
		ZonedDateTime utcZonedDateTime = localZonedDateTime.withZoneSameInstant(ZoneOffset.UTC);

		// Return the UTC time string in the desired format
		return utcZonedDateTime.format(DateTimeFormatter.ISO_INSTANT);
	}


	/**
	 * Trigger sets each new row's sequence to one past the highest for the same id, author and
	 * filename, or 0 when none exist, through nvl; rows already at 0 and 1 give the next row 2.
	 */
	private String getLogTriggerSource() {
		String LogTriggerSource = "--create log table trigger\n"+
				"CREATE OR REPLACE TRIGGER "+schema+".%DATABASECHANGELOG%_ACTIONS_TRG BEFORE\r\n" +
				"    INSERT ON "+schema+".%DATABASECHANGELOG%_ACTIONS\r\n" +
				"    FOR EACH ROW\r\n" +
				"DECLARE\r\n" +
				"    new_seq  NUMBER;\r\n" +
				"BEGIN\r\n" +
				"    SELECT\r\n" +
				"        nvl(MAX(sequence + 1), 0)\r\n" +
				"    INTO new_seq\r\n" +
				"    FROM\r\n" +
				"        "+schema+".%DATABASECHANGELOG%_ACTIONS\r\n" +
				"    WHERE\r\n" +
				"            id = :new.id\r\n" +
				"        AND author = :new.author\r\n" +
				"        AND filename = :new.filename;\r\n" +
				"\r\n" +
				"    :new.sequence := new_seq;\r\n" +
				"END;\n/\n-- end trigger\n";

		// With no schema, the text reads ".%DATABASECHANGELOG%" after the empty schema, so
		// replacing that whole token drops the stray dot too.
		if ( null != schema && !schema.isEmpty()) {
			LogTriggerSource = LogTriggerSource.replace(DATABASECHANGELOG, baseName);
		} else {
			LogTriggerSource = LogTriggerSource.replace(".%DATABASECHANGELOG%", baseName);
		}
		
		return LogTriggerSource;
	}

		
		/**
		 * Builds the view's SXML; the SCHEMA element keeps its %USER_NAME% placeholder, since this
		 * method replaces only the changelog placeholder.
		 */
		String getLogViewsource() {
		String	LogViewsource = " <VIEW xmlns=\"http://xmlns.oracle.com/ku\" version=\"1.0\">\n";
		LogViewsource += "   <SCHEMA>%USER_NAME%</SCHEMA>\n";
				
		LogViewsource += 
		   "   <NAME>%DATABASECHANGELOG%_DETAILS</NAME>\n"
		+  "   <COL_LIST>\n"
		+  "      <COL_LIST_ITEM>\n"
		+  "         <NAME>DEPLOYMENT_ID</NAME>\n"
		+  "      </COL_LIST_ITEM>\n"
		+  "      <COL_LIST_ITEM>\n"
		+  "         <NAME>ID</NAME>\n"
		+  "      </COL_LIST_ITEM>\n"
		+  "      <COL_LIST_ITEM>\n"
		+  "         <NAME>AUTHOR</NAME>\n"
		+  "      </COL_LIST_ITEM>\n"
		+  "      <COL_LIST_ITEM>\n"
		+  "         <NAME>FILENAME</NAME>\n"
		+  "      </COL_LIST_ITEM>\n"
		+  "      <COL_LIST_ITEM>\n"
		+  "         <NAME>SEQUENCE</NAME>\n"
		+  "      </COL_LIST_ITEM>\n"
		+  "      <COL_LIST_ITEM>\n"
		+  "         <NAME>DATEEXECUTED</NAME>\n"
		+  "      </COL_LIST_ITEM>\n"
		+  "      <COL_LIST_ITEM>\n"
		+  "         <NAME>STATUS</NAME>\n"
		+  "      </COL_LIST_ITEM>\n"
		+  "      <COL_LIST_ITEM>\n"
		+  "         <NAME>MD5SUM</NAME>\n"
		+  "      </COL_LIST_ITEM>\n"
		+  "      <COL_LIST_ITEM>\n"
		+  "         <NAME>DESCRIPTION</NAME>\n"
		+  "      </COL_LIST_ITEM>\n"
		+  "      <COL_LIST_ITEM>\n"
		+  "         <NAME>COMMENTS</NAME>\n"
		+  "      </COL_LIST_ITEM>\n"
		+  "      <COL_LIST_ITEM>\n"
		+  "         <NAME>LIQUIBASE</NAME>\n"
		+  "      </COL_LIST_ITEM>\n"
		+  "      <COL_LIST_ITEM>\n"
		+  "         <NAME>CONTEXTS</NAME>\n"
		+  "      </COL_LIST_ITEM>\n"
		+  "      <COL_LIST_ITEM>\n"
		+  "         <NAME>LABELS</NAME>\n"
		+  "      </COL_LIST_ITEM>\n"
		+  "      <COL_LIST_ITEM>\n"
		+  "         <NAME>SQL</NAME>\n"
		+  "      </COL_LIST_ITEM>\n"
		+  "      <COL_LIST_ITEM>\n"
		+  "         <NAME>SXML</NAME>\n"
		+  "      </COL_LIST_ITEM>\n"
		+  "      <COL_LIST_ITEM>\n"
		+  "         <NAME>EXECTYPE</NAME>\n"
		+  "      </COL_LIST_ITEM>\n"
		+  "      <COL_LIST_ITEM>\n"
		+  "         <NAME>TAG</NAME>\n"
		+  "      </COL_LIST_ITEM>\n"
		+  "   </COL_LIST>\n"
		+  "   <SUBQUERY>SELECT da.deployment_id, da.id, da.author, da.filename, da.sequence, da.dateexecuted, da.status, da.md5sum, da.description, da.comments,    d.liquibase, da.contexts, da.labels, da.sql, da.sxml, da.EXECTYPE, da.TAG   \nFROM ";
		// The schema prefix is added only when present, so an empty schema leaves unqualified
		// names.
		if ( null != schema && !schema.isEmpty()) {
			LogViewsource += schema+".";
		}
		LogViewsource += "%DATABASECHANGELOG% d   LEFT JOIN ";
		if ( null != schema && !schema.isEmpty()) {
			LogViewsource += schema+".";
		}	
		// A LEFT JOIN from the changelog keeps changesets that have no action rows, with null
		// action columns; ORDER BY 1,7 sorts by deployment_id and then status.
		LogViewsource += "%DATABASECHANGELOG%_ACTIONS da ON d.id = da.id AND d.author = da.author AND d.filename = da.filename ORDER BY   1,7" +

		        "</SUBQUERY>\n" +
				"</VIEW>";


		LogViewsource = LogViewsource.replace(DATABASECHANGELOG,baseName);
		return LogViewsource;
	}	


	/**
	 * Returns the column count of the actions table from the data dictionary: 0 if the table is
	 * absent or nothing came back, -1 after reporting any exception. The name matches as written,
	 * so case must match the dictionary.
	 */
	private int countTableCols() {
		Connection con = ((JdbcConnection)database.getConnection()).getUnderlyingConnection();
		try {
			String sql="select count(*) from all_tab_columns where table_name='%DATABASECHANGELOG%_ACTIONS' and owner = '"+schema+"'";
			sql = sql.replace(DATABASECHANGELOG,baseName);
			String cnt = DbmsMetaUtils.executeSql(sql, con);
			if(null==cnt || cnt.isEmpty()){
				return 0;
			}
			return Integer.parseInt(cnt);
		}catch(Exception e) {
			LbUtils.report(Throwables.getStackTraceAsString(e));
			return -1;
		}
	}

	/**
	 * Chooses by column count: -1 aborts quietly, 16 refreshes only the trigger and view, and any
	 * other count creates or alters the table first. skip is set only on the 16 path, so a call
	 * that just built the table leaves the next call to recount.
	 */
	public void createUpdateLogTable() throws DatabaseException {
		if(skip) {
			return;
		}
		int cols;
		try{
			cols = countTableCols();
			if(cols == -1) {
				return;
			}
		Executor exec = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
		if(16 == cols) {
			//table exists with the current structure, only refresh the trigger and view
			createUpdateLogObjects(exec); 
			skip = true;
			return;
		}
		//create or update the table to newest structure
		exec.execute(CreateorUpdateLogTableChange);
		//a table that did not exist before has no data to upgrade
		if(0 < cols)
		{	//pre existing table needs the update
			UpdateLogDataChange.setSource(MergeSqlv1);
			UpdateLogDataChange.setSourceType(STRING);
			exec.execute(UpdateLogDataChange);
			UpdateLogDataChange.setSource(MergeSqlv2a);
			UpdateLogDataChange.setSourceType(STRING);
			exec.execute(UpdateLogDataChange);
			UpdateLogDataChange.setSource(MergeSqlv2b);
			UpdateLogDataChange.setSourceType(STRING);
			exec.execute(UpdateLogDataChange);
		}
		// Added after the table and its data are in place, since the key covers author and
		// filename.
		exec.execute(CreatePkChange);
		createUpdateLogObjects(exec);
		} catch (DatabaseException e) {
			Logger.warn(ActionLogTableManager.class,e);
				throw e;
			}
	}
	

	/**
	 * Trigger first, then the view that reads the table.
	 */
	private void createUpdateLogObjects(Executor exec) throws DatabaseException {
		exec.execute(CreateorUpdateLogTableTriggerChange);
		exec.execute(CreateorUpdateLogViewChange);
	}

	/**
	 * Makes sure the table exists, then runs the named XML query with change id, author and
	 * filename as its three positional parameters. It concatenates the first-column CLOB of every
	 * row: no rows gives an empty string, and a null CLOB returns null at once. Errors on close
	 * are ignored.
	 */
	public String getActionFromActionLog(String changeId, String author, String filename) throws SQLException, IOException, DatabaseException {
		Connection conn = ((JdbcConnection)database.getConnection()).getUnderlyingConnection();
		String actionLogSxmlQuery = QueryUtils.getXMLQueries().getQuery("actionLogSxmlQuery", conn).getSql();
		actionLogSxmlQuery = actionLogSxmlQuery.replace(DATABASECHANGELOG,baseName);		
		StringBuilder sb = new StringBuilder();
		PreparedStatement stmt = null;
		ResultSet rs = null;
		try {
			createUpdateLogTable();
			stmt = conn.prepareStatement(actionLogSxmlQuery);
				stmt.setString(1, changeId);
				stmt.setString(2, author);
				stmt.setString(3, filename);
				rs = stmt.executeQuery();
				while (rs.next()) {
					Clob sxml = rs.getClob(1);
					if (null == sxml) return null;
					sb.append(LiquibaseStringUtils.clobToString(sxml));
				}
				return sb.toString();
		} finally {
			try {if (null != rs) rs.close();
			} catch (Exception ignore) {
			}
			if (null != stmt) {
				try {
					stmt.close();
				} catch (SQLException ignore) {
				}
			}
		}
	}
	/**
	 * Returns null for a null change; sqltorun must not be null. Text over 32768 characters is
	 * replaced with a marker. No SXML and no tag are logged for raw SQL.
	 */
	public String getActionLogSql(RawSQLChange change, String sqltorun) {
		String s = sqltorun;
		StringBuilder sb = new StringBuilder();
		if(change == null ) {
			return null;
		} 
		if(32768 < s.length()) {
			s="Not capturing long script";
		}
		String execType = null==change.getChangeSet().getExecType() ? null : change.getChangeSet().getExecType().toString();
		String context = null==change.getChangeSet().getContextFilter() ? null : change.getChangeSet().getContextFilter().toString();
		sb.append(genActionLoggingSql(change.getChangeSet().getId(), change.getChangeSet().getAuthor(),change.getChangeSet().getFilePath(),s,null,
				change.getChangeSet().generateCheckSum(ChecksumVersion.latest()).toString(),change.getChangeSet().getOperationStartTime(),execType,change.getChangeSet().getDescription(),change.getChangeSet().getComments(),null, change.getChangeSet().getLabels().toString(),context));
		return sb.toString();

	}

	// Doubles single quotes so the value can be placed inside a SQL string literal
	private static String escapeLiteral(String value) {
		return null == value ? null : value.replace("'", "''");
	}

	/**
	 * Returns one PL/SQL block that inserts the log row. SQL and SXML are Base64-encoded in Java
	 * and decoded in the database, so the literals hold only Base64 characters and need no quote
	 * escaping. dateexecuted must be non-null; any exception is logged and rethrown.
	 */
	private String genActionLoggingSql(String id, String author, String filename, String actions, String sxml, String md5sum, Date dateexecuted, String exectype,String description, String comments, String tag, String labels, String contexts) {
		try {
			StringBuilder sb = new StringBuilder();
			Executor exec = Scope.getCurrentScope().getSingleton(ExecutorService.class).getExecutor("jdbc", database);
			String rawAction = "";
			String rawSxml = "";
						
			if (null != actions) {
				rawAction =  new String( Base64.getEncoder().encode( actions.getBytes() ) );
			}
			if (null != sxml) {
				rawSxml =  new String( Base64.getEncoder().encode( sxml.getBytes() ) );
			}
			sb.append(addLogRecordComment);
			sb.append("\n DECLARE ");
			sb.append("\n id varchar2(2000) := '").append(escapeLiteral(id)).append("';");
			sb.append("\n status varchar2(2000) := 'PREPARING';");
			sb.append("\n md5sum varchar2(35) := '").append(md5sum).append("';");
			sb.append("\n description Varchar2(255) := '").append(escapeLiteral(description)).append("';");
			sb.append("\n comments Varchar2(255) := '").append(escapeLiteral(comments)).append("';");
			if (null != exectype && !exectype.isEmpty()) {
				sb.append("\n exectype Varchar2(10) := '").append(exectype).append("';");
			} else {
				sb.append("\n exectype Varchar2(10) := '").append(ChangeSet.ExecType.EXECUTED.name()).append("';");				
			}
			if (null == tag || tag.isEmpty()) {
				sb.append("\n tag Varchar2(255) := null;");
			} else {
				sb.append("\n tag Varchar2(255) := '").append(escapeLiteral(tag)).append("';");				
			}
			if (null == contexts || contexts.isEmpty()) {
				sb.append("\n contexts Varchar2(255) := null;");
			} else {
				sb.append("\n contexts Varchar2(255) := '").append(escapeLiteral(contexts)).append("';");				
			}
			if (null == labels || labels.isEmpty()) {
				sb.append("\n labels Varchar2(255) := null;");
			} else {
				sb.append("\n labels Varchar2(255) := '").append(escapeLiteral(labels)).append("';");				
			}
			
		
			// Date.toString produces the layout getUtcTime parses, so the column stores a UTC
			// instant string.
			sb.append("\n dateexecuted Varchar2(50) := '").append(getUtcTime(dateexecuted.toString())).append("';");
			sb.append("\n rawAction clob;");
			sb.append("\n rawSxml clob;");
			sb.append("\n myrow varchar2(2000);");
			sb.append("\n action clob := '';");
			sb.append("\n sxml clob := '';");
			// Deployment id of the current Liquibase run, taken from the changelog history
			// service.
			sb.append("\n dep varchar2(2000) := '").append(Scope.getCurrentScope().getSingleton(ChangeLogHistoryServiceFactory.class).getChangeLogService(database).getDeploymentId()).append("';");
			sb.append("\n author varchar2(2000) := '").append(escapeLiteral(author)).append("';");
			sb.append("\n filename varchar2(2000) := '").append(escapeLiteral(filename)).append("';");
			// Dynamic insert that returns the new rowid, so later chunk updates can target the
			// same row.
			sb.append("\n insertlog varchar2(2000) := 'insert into ").append(schema).append(".").append("%DATABASECHANGELOG%").append("_ACTIONS ")
			.append("(id,author,filename,sql,sxml,deployment_id,status,md5sum,dateexecuted, exectype,description,comments,tag,labels,contexts) ")	
			.append("values (")
			.append(ACTION_LOG_INSERT_BIND_VALUES)
			.append(") ")	
			.append("returning rowid into :out';");
			sb.append("\n updateaction varchar2(2000) := 'update ").append(schema)
			.append(".%DATABASECHANGELOG%_ACTIONS ").append("set sql = sql ||:action where rowid = :myrow ';");
			sb.append("\n updatesxml varchar2(2000) := 'update ").append(schema).append(".%DATABASECHANGELOG%_ACTIONS ")	
			.append("set sxml = sxml ||:sxml where rowid = :myrow ';");

			sb.append("\n begin ");

			// With null actions the block only resets action and inserts no row.
			if (null == actions) {
				sb.append("\n action := '';");
			} else if (32000 > rawAction.length() && 32000 > rawSxml.length()){			
				if (!rawAction.isEmpty()) {
					sb.append("\naction := utl_raw.cast_to_varchar2(utl_encode")
					.append(".base64_decode(utl_raw.cast_to_raw(q'{").append(rawAction).append("}')));");
				}
				if (!rawSxml.isEmpty()) {
					sb.append("\nsxml := utl_raw.cast_to_varchar2(utl_encode")
					.append(".base64_decode(utl_raw.cast_to_raw(q'{").append(rawSxml).append("}')));");
				}		
				sb.append("\nexecute immediate insertlog using ")
				.append(ACTION_LOG_INSERT_USING_VALUES)
				.append(" ")					
				.append("returning into myrow; ");
			} else {
				//Large content is written in chunks: the first action chunk inserts the row, the rest are appended
				List<String> actionchunks = LiquibaseStringUtils.splitString(rawAction, 32000);
				// 32000 is a multiple of 4, so each chunk holds whole Base64 groups and decodes by
				// itself. Example: 70000 encoded characters split into 32000, 32000 and 6000,
				// giving one insert and two appends.
				List<String> sxmlchunks = LiquibaseStringUtils.splitString(rawSxml, 32000);
				boolean first=true;
				for (String piece : actionchunks) {
					sb.append("\n rawAction := '").append(piece).append("';");	
					sb.append("\n action := utl_raw.cast_to_varchar2(utl_encode")
					.append(".base64_decode(utl_raw.cast_to_raw")
					.append("(rawAction)));");
					// Only the first action chunk inserts the row and captures myrow; later chunks
					// append to its sql column.
					if(first) {
						sb.append("\n execute immediate insertlog using ")
						.append(ACTION_LOG_INSERT_USING_VALUES)
						.append(" returning into myrow;");	
						first = false;
					}else {
						sb.append("\n execute immediate updateaction using action,myrow;");	
					}		
				}
				// SXML chunks are always appended after the row exists, so the insert above must
				// come first.
				for (String piece : sxmlchunks) {
					sb.append("\n rawSxml := '").append(piece).append("';");	
					sb.append("\n sxml := utl_raw.cast_to_varchar2(utl_encode")
					.append(".base64_decode(utl_raw.cast_to_raw")
					.append("(rawSxml)));");
					sb.append("\n execute immediate updatesxml using sxml, myrow;\n");
				}
			}
			sb.append("\nend;");

			// A LoggingExecutor writes SQL out as text instead of running it, so a slash line ends
			// the block for script runners.
			if (exec instanceof LoggingExecutor) {
				sb.append("\n/        \n--\n");
			}
			String ret = sb.toString();
			// Same placeholder handling as the trigger: with no schema, the leading dot goes with
			// the placeholder.
			if (null != schema && !schema.isEmpty()) {
				ret = ret.replace("%DATABASECHANGELOG%", baseName);
			} else{
				ret = ret.replace(".%DATABASECHANGELOG%", baseName);				
			}
			return ret;
		} catch (Exception e) {
			Logger.warn(ActionLogTableManager.class,e);
			throw e;
		}
	}

	/**
	 * Returns null for statements that are not AbstractOracleStatement. Rollback statements yield
	 * a delete of the latest log row; others log their SQL plus the object's DDL read from the
	 * database at call time.
	 */
	public String getActionLogSql(SqlStatement statement, String sqltorun) throws DatabaseException {
		String s = sqltorun;
		StringBuilder sb = new StringBuilder();
		if(!(statement instanceof AbstractOracleStatement)) 
		{
			return null;
		}
		AbstractOracleStatement st = (AbstractOracleStatement)statement;
		if(statement instanceof RollbackOraclePlSqlStatement||statement instanceof RollbackOracleSxmlStatement){
			sb.append(genRollbackActionLoggingSql(schema, baseName, st.getId(),st.getAuthor(),st.getFile()));
		}
		else {
			// Only the script-running statement types swap text over 32768 characters for a
			// marker.
			if ((statement instanceof RunOracleScriptStatement || statement instanceof RunApexScriptStatement || statement instanceof RunOrdsScriptStatement) && 32768 < s.length()) {
				s = "Not capturing long script";
			}
			String execType = null==st.getChange().getChangeSet().getExecType() ? null : st.getChange().getChangeSet().getExecType().toString();
			String context = null==st.getChange().getChangeSet().getContextFilter() ? null : st.getChange().getChangeSet().getContextFilter().toString();
			sb.append(genActionLoggingSql(st.getId(), st.getAuthor(),st.getFile(),s,
				DbmsMetaUtils.getDdlFromDb(((JdbcConnection) database.getConnection()).getUnderlyingConnection(), st.getObjectType(), st.getObjectName()),
					st.getChange().getChangeSet().generateCheckSum(ChecksumVersion.latest()).toString(),
							st.getChange().getChangeSet().getOperationStartTime(),execType,st.getChange().getChangeSet().getDescription(),st.getChange().getChangeSet().getComments(),null, st.getChange().getChangeSet().getLabels().toString(),context));
		
		}
		return sb.toString();
	}
	
/**
 * Builds a delete of the highest-sequence row for one id, filename and author, undoing the most
 * recent logged run. With schema HR and base name DATABASECHANGELOG it targets
 * HR.DATABASECHANGELOG_ACTIONS in both the delete and its subquery.
 */
static String genRollbackActionLoggingSql(String schema, String baseName, String id, String author, String filename) {
	StringBuilder sb = new StringBuilder();
	String actionsTable;
	if ( null != schema && !schema.isEmpty()) {
		// RegExUtils treats the second argument as a pattern; the placeholder has no special
		// characters, and the unescaped dot below matches the literal dot. The trailing space
		// separates the table name from where.
		actionsTable = RegExUtils.replaceAll(".%DATABASECHANGELOG%_ACTIONS ", DATABASECHANGELOG, baseName);
	}else {
		actionsTable = RegExUtils.replaceAll(".%DATABASECHANGELOG%_ACTIONS ", ".%DATABASECHANGELOG%", baseName);
	}
	sb.append("delete from ").append(schema).append(actionsTable);
	sb.append(" where id = '"+escapeLiteral(id)+"' and filename = '"+escapeLiteral(filename)+"' and author ='" 	
    +escapeLiteral(author) +"' and ")
	.append("sequence = (select").append(" Max(sequence) from ")
	.append(schema)
	.append(actionsTable)
	.append(" where id = '")
	.append(escapeLiteral(id))
	.append("' and filename = '")
	.append(escapeLiteral(filename))
	.append("' and author ='")
	.append(escapeLiteral(author))
	.append("')");
	return sb.toString();
}
}
