/*
 * Exports the current schema into Liquibase changelogs through a database capture table,
 * databasechangelog_export. doSchemaExport drives the run: a load job per object type on
 * loadService calls a stored procedure that fills the table, while writer jobs on writeService
 * claim unwritten rows in batches, turn each into changelog text, optionally write files and
 * record the file name. Once both services finish, rows can be re-parsed for names and
 * dependencies, are sorted, any still-unwritten rows are drained by a second writer service, and
 * controller.xml gets one include per row in rank and sequence order. Writer threads share the ret
 * map and poll loadService's termination to know when to stop; the ORDS methods instead build a
 * single changelog from the ORDS export package.
 */
package oracle.dbtools.raptor.liquibase.generator;

import com.google.common.base.Joiner;
import com.google.common.base.Throwables;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.ImmutableMap;

import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.RowId;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

import liquibase.exception.LiquibaseException;

import lombok.Getter;
import lombok.NonNull;
import lombok.Setter;

import oracle.dbtools.app.SqlRecognizer;
import oracle.dbtools.raptor.liquibase.core.ActiveCommand;
import oracle.dbtools.raptor.liquibase.generator.changesets.data.ChangeData;
import oracle.dbtools.raptor.liquibase.generator.changesets.interfaces.ChangeSet;
import oracle.dbtools.raptor.liquibase.service.LbExecutorService;
import oracle.dbtools.raptor.liquibase.service.LbRunnable;
import oracle.dbtools.raptor.liquibase.service.LbThread;
import oracle.dbtools.raptor.liquibase.util.DbmsMetaUtils;
import oracle.dbtools.raptor.liquibase.util.LbFileUtils;
import oracle.dbtools.raptor.liquibase.util.LbUtils;
import oracle.dbtools.raptor.liquibase.util.LiquibaseStringUtils;
import oracle.dbtools.raptor.liquibase.util.ProcessTimer;
import oracle.dbtools.raptor.liquibase.util.QueryUtils;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.settings.namespaces.ddl.DdlNamespace;
import oracle.dbtools.raptor.scriptrunner.commands.liquibase.LBOptions;
import oracle.dbtools.raptor.scriptrunner.commands.liquibase.Messages;
import oracle.dbtools.util.Logger;

/**
 * The main class for handling schema export.
 */

public class SchemaGenerator {

	/**
	 * These key strings are what loadType binds as the object type and what getWork compares with
	 * object_type, so a typed claim only finds rows whose stored object_type equals one of them.
	 */
	public static final String REF_CONSTRAINT = "REF_CONSTRAINT";
	public static final String CONSTRAINT = "CONSTRAINT";
	public static final String DIMENSION = "DIMENSION";
	public static final String FUNCTION = "FUNCTION";
	public static final String PROCEDURE = "PROCEDURE";
	public static final String PACKAGE_SPEC = "PACKAGE_SPEC";
	public static final String PACKAGE_BODY = "PACKAGE_BODY";
	public static final String TYPE_SPEC = "TYPE_SPEC";
	public static final String TYPE_BODY = "TYPE_BODY";
	public static final String PUBLIC_SYNONYM = "PUBLIC_SYNONYM";
	public static final String SYNONYM = "SYNONYM";
	public static final String OBJECT_GRANT = "OBJECT_GRANT";
	public static final String DB_LINK = "DB_LINK";
	public static final String TRIGGER = "TRIGGER";
	public static final String JOB = "JOB";
	public static final String DIRECTORY = "DIRECTORY";
	public static final String COMMENT = "COMMENT";
	public static final String ROLE_GRANT = "ROLE_GRANT";
	public static final String SYSTEM_GRANT = "SYSTEM_GRANT";
	public static final String MATERIALIZED_VIEW_LOG = "MATERIALIZED_VIEW_LOG";
	public static final String MATERIALIZED_VIEW = "MATERIALIZED_VIEW";
	public static final String SEQUENCE = "SEQUENCE";
	public static final String CLUSTER = "CLUSTER";
	public static final String TABLE = "TABLE";
	public static final String VIEW = "VIEW";
	public static final String INDEX = "INDEX";

	/**
	 * Maps a type key to its DDL keyword spelling where the two differ, e.g. PACKAGE_BODY to
	 * "PACKAGE BODY"; keys with no entry, such as TABLE, return null on lookup.
	 */
	public static final Map<String, String> typeNameTransform = ImmutableMap.copyOf(Collections.unmodifiableMap(
			new HashMap<String, String>() {

				private static final long serialVersionUID = 1L;
				{
					put(PACKAGE_SPEC, "PACKAGE");
					put(PACKAGE_BODY, "PACKAGE BODY");
					put(TYPE_SPEC, "TYPE");
					put(TYPE_BODY, "TYPE BODY");
					put(MATERIALIZED_VIEW_LOG, "MATERIALIZED VIEW LOG");
					put(MATERIALIZED_VIEW, "MATERIALIZED VIEW");
					put(DB_LINK, "DATABASE LINK");
					put(PUBLIC_SYNONYM, "PUBLIC SYNONYM");
				}
			}));

	/**
	 * Immutable list of seventeen type keys; TABLE, VIEW, INDEX, SEQUENCE, CLUSTER, ROLE_GRANT,
	 * SYSTEM_GRANT and the materialized view types are not in it.
	 */
	public static final List<String> ddlTypes = ImmutableList.copyOf(new ArrayList<String>() {

		private static final long serialVersionUID = 1L;
		{ // need to check if names are same as in OBJECT_TYPE class
			add(CONSTRAINT);
			add(REF_CONSTRAINT);
			add(DIMENSION);
			add(FUNCTION);
			add(PROCEDURE);
			add(PACKAGE_SPEC);
			add(PACKAGE_BODY);
			add(TYPE_SPEC);
			add(TYPE_BODY);
			add(PUBLIC_SYNONYM);
			add(SYNONYM);
			add(OBJECT_GRANT);
			add(DB_LINK);
			add(TRIGGER);
			add(JOB);
			add(DIRECTORY);
			add(COMMENT);
			// TODO replace hard coded values with OBJECT TYPE Enum
		}
	});
	public static final String CREATEORACLEGRANT = "createOracleGrant";

	/**
	 * Maps a type key to its Liquibase change type name; the three grant kinds share
	 * createOracleGrant. The keys also decide in ExportRec.getDDL whether captured source is used
	 * as DDL text directly or converted from SXML, so adding a type here changes how its source is
	 * read.
	 */
	public static final Map<String, String> ddlChangeTypes = ImmutableMap.copyOf(new HashMap<String, String>() {

		private static final long serialVersionUID = 1L;
		{ // need to check if names are same as in OBJECT_TYPE class
			put(CONSTRAINT, "createOracleConstraint");
			put(REF_CONSTRAINT, "createOracleRefConstraint");
			put(DIMENSION, "createOracleDimension");
			put(FUNCTION, "createOracleFunction");
			put(PROCEDURE, "createOracleProcedure");
			put(PACKAGE_SPEC, "createOraclePackageSpec");
			put(PACKAGE_BODY, "createOraclePackageBody");
			put(TYPE_SPEC, "createOracleTypeSpec");
			put(TYPE_BODY, "createOracleTypeBody");
			put(PUBLIC_SYNONYM, "createOraclePublicSynonym");
			put(SYNONYM, "createOracleSynonym");
			put(OBJECT_GRANT, CREATEORACLEGRANT);
			put(ROLE_GRANT, CREATEORACLEGRANT);
			put(SYSTEM_GRANT, CREATEORACLEGRANT);
			put(DB_LINK, "createOracleDbLink");
			put(TRIGGER, "createOracleTrigger");
			put(JOB, "createOracleJob");
			put(DIRECTORY, "createOracleDirectory");
			put(COMMENT, "createOracleComment");
		}
	});

	/**
	 * Closing tag appended after the last include line when the controller text is assembled.
	 */
	public static final String CONTROLLERFOOTER = "</databaseChangeLog> \n";

	/**
	 * Result map from file name to changelog text, returned by doSchemaExport. Writer jobs on
	 * several threads put into it at the same time, which is why it is a concurrent map; the
	 * controller entry is added last, after every writer has stopped.
	 */
	final ConcurrentHashMap<String, Object> ret = new ConcurrentHashMap<>();

	/**
	 * Connection current at construction; used by the controller query, processCaptureTable,
	 * sorting, the ORDS calls and ExportRec. Worker jobs use the connection of the LbThread
	 * running them instead.
	 */
	private final Connection conn;
	/**
	 * Runs the per-type load jobs; writer jobs test its isTerminated to learn that no more rows
	 * can arrive.
	 */
	private final LbExecutorService loadService;
	private final LbExecutorService writeService;
	/**
	 * loadTimer is shared by every load job, each adding one split named after its type.
	 */
	private final ProcessTimer loadTimer = new ProcessTimer("Method loadCaptureTable", true, false);
	private final ProcessTimer totalTimer = new ProcessTimer("Total Time (Wall Clock)", false, false);
	private final ProcessTimer writeTimer = new ProcessTimer("Method writeChangeLogs", false, false);
	private final ActiveCommand command;
	/**
	 * Value of the SAVE_CAPTURE parameter; only the exact string "ON" sets capture, which clones
	 * snapshots of the capture table after the load, process and sort steps.
	 */
	private String SQLCL_SAVE_CAPTURE;
	private boolean capture;
	public static final String WRITE_SERVICE = "writeService";

	/**
	 * Reads the connection, active command and SAVE_CAPTURE from LbUtils once, so an instance
	 * stays bound to the context that was current when it was built.
	 */
	public SchemaGenerator() {
		this.conn = LbUtils.getContext().getCurrentConnection();
		command = LbUtils.getCommand();
		loadService = new LbExecutorService(LbUtils.getContext(), 5, 10, 1, TimeUnit.DAYS, "runService");
		writeService = new LbExecutorService(LbUtils.getContext(), 5, 10, 1, TimeUnit.DAYS, WRITE_SERVICE);

		try {
			// A parameter that can't be read is treated as OFF.
			SQLCL_SAVE_CAPTURE = LbUtils.getParameter("SAVE_CAPTURE");
		} catch (IOException e) {
			// means not set
			SQLCL_SAVE_CAPTURE = "OFF";
		}
	}

	/**
	 * Writes the getMasterLog text as UTF-8 to path, creating or replacing the file;
	 * try-with-resources closes the writer even when the write fails.
	 */
	public static void writeMasterLog(Path path) throws IOException {
		try (OutputStreamWriter writer = new OutputStreamWriter(new FileOutputStream(path.toFile()),
				StandardCharsets.UTF_8);) {
			writer.write(getMasterLog());
		}
	}

	/**
	 * Fixed master changelog text whose single include still holds the literal {filename.xml}
	 * placeholder; nothing in this method substitutes it.
	 */
	public static String getMasterLog() {
		// XML definition
		return "<?xml version=\"1.0\" encoding=\"UTF-8\"?> \n" + "<databaseChangeLog\n"
				+ "  xmlns=\"http://www.liquibase.org/xml/ns/dbchangelog\"\n"
				+ "  xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\"\n"
				+ "  xsi:schemaLocation=\"http://www.liquibase.org/xml/ns/dbchangelog\n"
				+ "                      http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-latest.xsd\">\n"
				+ "  <include file=\"{filename.xml}\"/> \n" + "</databaseChangeLog> \n";
	}

	/**
	 * Builds the claim query for getWork. rownum < 10 caps each claim at nine rows; Oracle assigns
	 * rownum before ORDER BY, so these are not necessarily the first nine by type and name. FOR
	 * UPDATE SKIP LOCKED lets writers on other connections skip rows another session holds instead
	 * of waiting, so two writers don't claim the same row. A null type drops the object_type
	 * filter together with its bind parameter.
	 */
	private static String getQueryString(String oType) {
		String filesToWrite;

		if (oType != null) {
			filesToWrite = "select object_name,object_type,rowid,object_doc from databasechangelog_export "
					+ "where object_type = ? and written = 0 and  rownum < 10 order by object_type, object_name for update skip locked";
		} else {
			filesToWrite = "select object_name,object_type,rowid,object_doc from databasechangelog_export "
					+ "where written = 0 and  rownum < 10 order by object_type, object_name for update skip locked";
		}

		return filesToWrite;
	}

	/**
	 * @param createFiles set to true if should create files too, otherwise only the map is
	 *                    populated and passed back.
	 * 
	 * 
	 * @return Map<String, Object> returns the map of filenames/paths and the changesets
	 * @throws IOException
	 * @throws SQLException
	 * @throws LiquibaseException
	 */
	public Map<String, Object> doSchemaExport(boolean createFiles) throws IOException, SQLException, LiquibaseException {


		try {

			totalTimer.start();

			// Capture objects exist only for the length of this call: created here, and dropped in
			// the finally block even when a step fails.
			SchemaGeneratorUtils.createCaptureObjects();
			// capture is only ever switched on, never back off, so once set on an instance it
			// stays set for later calls.
			if ("ON".equals(SQLCL_SAVE_CAPTURE)) {
				capture = true;
			}

			// public synonyms and grants can be turned off
			boolean pubSyns = command.isFlagSet(LBOptions.Options.SYNONYMS);
			boolean grants = command.isFlagSet(LBOptions.Options.GRANTS);

			ScriptRunnerContext ctx = LbUtils.getContext();
			// With createFiles, the flag settings are echoed to the script context when one
			// exists.
			if (createFiles) {
				if (ctx != null) {
					ctx.write("\n" + Messages.getString("LB_FLAGS") + "\n"); // $NON-NLS-1$
																				// //$NON-NLS-2$
					ctx.write(Messages.getString("LB_GRANTS") + "\t\t" + grants + "\n"); // $NON-NLS-1$
																							// //$NON-NLS-2$
					ctx.write(Messages.getString("LB_SYNS") + "\t\t" + pubSyns + "\n\n"); // $NON-NLS-1$ //$NON-NLS-2$
				}
			} else {
				StringBuilder sb = new StringBuilder();
				sb.append("\n").append(Messages.getString("LB_FLAGS")).append("\n");
				sb.append(Messages.getString("LB_GRANTS")).append("\t\t").append(grants).append("\n");
				sb.append(Messages.getString("LB_SYNS")).append("\t\t").append(pubSyns).append("\n");
			}

			// loadCaptureTable only queues jobs, so loadTimer ends once they are queued, not when
			// the loads finish.
			loadTimer.start();
			loadTimer.split();
			loadCaptureTable();
			loadTimer.end();

			writeTimer.start();

			// Writers are queued while load jobs may still be running; they keep polling the table
			// and can only stop once loadService has terminated, which needs the shutdown below.
			writeCaptureTable(writeService, createFiles, "ALL");

			// loadService must be shut down before waiting on writeService, because writers never
			// leave their loop while loadService is not terminated; the reverse order would wait
			// until the one-day timeout and then fail.
			shutdownServiceAndWait(loadService, "loadService");
			shutdownServiceAndWait(writeService, WRITE_SERVICE);

			// Snapshot of the table after loading and the first write pass, kept only when
			// SAVE_CAPTURE is ON.
			if (capture) {
				SchemaGeneratorUtils.cloneCaptureTable(LbUtils.getContext().getCurrentConnection(), "exp_load");
			}

			// detailed parse of the captured records when requested
			if ((Boolean) command.getOptionValue(LBOptions.Options.PERFORM_DETAIL_PARSE)) {
				processCaptureTable();
			}
			// Sorting runs before the leftover pass and before the controller query, which orders
			// rows by OBJECT_RANK and OBJECT_SEQUENCE.
			sortCaptureTable();

			// second service to clean up remaining that getWork is missing
			String rows = DbmsMetaUtils.executeSql(
					"select count(*) from databasechangelog_export where written = 0", conn);
			// A null or empty count string counts as zero; a non-numeric one throws
			// NumberFormatException.
			int rowCount = 0;
			if (rows != null && !rows.isEmpty()) {
				rowCount = Integer.parseInt(rows);
			}
			
			// Rows still at written = 0 get one more pass: a new service runs an untyped writer
			// that claims rows of any type. loadService is already terminated here, so that writer
			// ends after ten consecutive empty polls.
			if (rowCount > 0) {
				LbExecutorService writeService2 = new LbExecutorService(LbUtils.getContext(), 2, 5, 1, TimeUnit.DAYS,
						"writeService2");

				writeCaptureTable(writeService2, createFiles, null);

				// The timeout error names WRITE_SERVICE, not writeService2.
				shutdownServiceAndWait(writeService2, WRITE_SERVICE);
			}

			writeTimer.end();
			LbUtils.getContext().write(writeTimer.getResultString());
			try {
				LbUtils.getContext().getOutputStream().flush();
			} catch (IOException e) {
			}

			// write out the controler file
			ProcessTimer stopWatch = new ProcessTimer("Method writeController", true);
			stopWatch.start();
			// Every capture row gets one include, in rank, then sequence, then name order, and
			// Liquibase applies included files in that order; file_name is the path the writers
			// stored when setting written = 2.
			String query = "select object_name,object_type,file_name from DATABASECHANGELOG_EXPORT order by OBJECT_RANK,OBJECT_SEQUENCE,OBJECT_NAME";

			StringBuilder contFile = new StringBuilder();
			contFile.append(genControllerHeader());

			try (PreparedStatement pstatement = conn.prepareStatement(query);) {

				ResultSet rs;

				rs = pstatement.executeQuery();

				while (rs.next()) {
					String include = genControllerInclude(rs.getString(3));
					contFile.append(include);
				}
			}
			contFile.append(CONTROLLERFOOTER);

			// With createFiles the controller is written to disk, and its path, made relative to
			// the working directory with forward slashes, becomes both the result key and the
			// CHANGELOG_FILE option.
			if (createFiles) { // only create files if wanted to.
				String fileName = LbFileUtils.writeFile("controller.xml", contFile.toString());
				// clean up fileName to make relative to cwd
				String cleanFileName = fileName;
				if (fileName.contains(LbUtils.getCWD())) {
					cleanFileName = fileName.replace(LbUtils.getCWD(), "");
					// Drops the separator left after removing the directory prefix, as traced in
					// genControllerInclude.
					cleanFileName = cleanFileName.substring(1);
				}
				cleanFileName = cleanFileName.replace("\\", "/");
				ret.put(cleanFileName, contFile.toString());
				command.setOptionValue(LBOptions.Options.CHANGELOG_FILE, cleanFileName);
			} else {
				// don't create the file, but still add to map so can return the main contract
				// file along with all other schema contents files for UI type display
				ret.put("controller.xml", contFile.toString());
				command.setOptionValue(LBOptions.Options.CHANGELOG_FILE, "controller.xml");
			}

			stopWatch.end();

			totalTimer.end();
			LbUtils.getContext().write(totalTimer.getResultString());
			try {
				LbUtils.getContext().getOutputStream().flush();
			} catch (IOException e) {
			}

			return ret;
		} finally {
			SchemaGeneratorUtils.dropCaptureObjects();
		}

	}

	/**
	 * Stops new jobs, then waits up to one day for queued ones. A timeout becomes a
	 * LiquibaseException naming the service; an interrupt restores the thread's interrupt flag
	 * before being wrapped, so callers further up still see the interruption.
	 */
	private void shutdownServiceAndWait(LbExecutorService threadService, String name) throws LiquibaseException {
		threadService.shutdown();
		boolean result;
		try {
			result = threadService.awaitTermination(1, TimeUnit.DAYS);
			if (!result) {
				throw new LiquibaseException(Messages.format("SERVICE_ERROR", name));
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
			throw new LiquibaseException(Throwables.getStackTraceAsString(e), e);
		}
	}

	/**
	 * Queues a load job for each object type, skipping public synonyms and grants when
	 * they are turned off.
	 */
	private void loadCaptureTable() {
		// iterate through OBJECT_TYPES and process
		boolean pubSyns = command.isFlagSet(LBOptions.Options.SYNONYMS);
		boolean grants = command.isFlagSet(LBOptions.Options.GRANTS);

		// Jobs are queued in the insertion order of orderedTypesLong.
		Map<String, Integer> orderedTypes = orderedTypesLong;
		for (Map.Entry<String, Integer> entry : orderedTypes.entrySet()) {

			final String key = entry.getKey();

			// turn off public synonym when they toggle it off
			if (("PUBLIC_SYNONYM".equals(key) && !pubSyns)) {
				continue;
			}
			if (("OBJECT_GRANT".equals(key) || "SYSTEM_GRANT".equals(key) || "ROLE_GRANT".equals(key)) && !grants) {
				continue;
			}

			// Each job must run on an LbThread and uses that thread's own connection; a
			// SQLException is rethrown as RejectedExecutionException carrying the stack trace
			// text.
			loadService.execute(new LbRunnable() {
				@Override
				public void runJob() {
					Connection tConn = ((LbThread) Thread.currentThread()).getConnection();
					try {
						loadType(key, LbUtils.getContext(), command, tConn, loadTimer);
					} catch (SQLException e) {
						throw new RejectedExecutionException(Throwables.getStackTraceAsString(e));
					}
				}
			});
		}

	}

	/**
	 * Claims up to nine unwritten rows, optionally of one type, for this connection's session.
	 * Each row gets its DDL and generated changelog text and is marked written = 1 by rowid; the
	 * final commit publishes the marks and releases the locks, so other writers stop seeing these
	 * rows. Rowid is the key because it names the exact claimed row for the later written = 2
	 * update. A SQL, IO or Liquibase error rolls back, returning the rows to written = 0, and is
	 * rethrown as LiquibaseException carrying only the message.
	 */
	@NonNull
	private HashMap<RowId, ChangeData> getWork(ActiveCommand command, String oType, Connection tCon) throws LiquibaseException {
		ResultSet rs = null;
		HashMap<RowId, ChangeData> work = new HashMap<>();
		String filesToWrite = null;
		String objName;
		String objType;

		filesToWrite = getQueryString(oType);


		try (PreparedStatement pstatement = tCon.prepareStatement(filesToWrite)) {

			if (oType != null) {
				// Only the typed query has a bind parameter.
				pstatement.setString(1, oType);
			}
			rs = pstatement.executeQuery();


			while (rs.next()) {

				ChangeData data = new ChangeData(command);
				objName = rs.getString(1);
				objType = rs.getString(2);
				data.setObject(objName, objType);
				// without rowid arraylist, then update of written fails with concurrent updates.
				RowId rowId = rs.getRowId(3);
				data.setDDL(LiquibaseStringUtils.clobToString(rs.getClob(4)));
				// Changelog text is generated while the row is still locked and before any file is
				// written.
				data.setCHANGELOG(getChangeLog(data));
				work.put(rowId, data);
			
				try (PreparedStatement updateStatement = tCon
						.prepareStatement("UPDATE DATABASECHANGELOG_EXPORT SET written = 1 WHERE rowid = ?")) {
					updateStatement.setRowId(1, rowId);
					updateStatement.executeUpdate();
				}
			}
					
			tCon.commit();
		} catch (SQLException | IOException | LiquibaseException e) {
			 try {
				tCon.rollback();
			} catch (SQLException e1) {
				// When the rollback fails too, the thrown message is the original error's, not the
				// rollback's.
				throw new LiquibaseException(e.getLocalizedMessage());
			}
			throw new LiquibaseException(e.getLocalizedMessage());
		} finally {
			try {
				if (rs != null && !rs.isClosed()) {
					rs.close();
				}
			} catch (SQLException e) {
			}
		}

		return work;
	}

	/**
	 * Builds a writer job that loops: claim a batch with getWork, write each change (its file,
	 * plus a separate SQL file for SQL changes) when createFiles, put its text into ret, and mark
	 * its row written = 2 with the file name. When a typed claim comes back empty it falls back to
	 * an untyped one, so a typed writer also drains other types. Any error interrupts the thread
	 * and surfaces as RejectedExecutionException.
	 */
	private LbRunnable makeRunner(String type, boolean createFiles) {
		return new LbRunnable() {

			@Override
			public void runJob() {
				try {
					Connection tConn = ((LbThread) Thread.currentThread()).getConnection();
					HashMap<RowId, ChangeData> work = getWork(command, type, tConn);
					// While loads run, every pass resets l_counter to 0 even without work. After
					// loadService terminates, empty passes count 1, 2 and so on, sleeping 10 ms
					// each, and the tenth ends the loop; a non-empty batch at any point resets the
					// count to 0.
					int l_counter = 0;
					while ((l_counter < 10)) {
						if (work.isEmpty()) {
							l_counter++;
							tConn.commit();
							Thread.sleep(10);
						}
						if (!work.isEmpty() || !loadService.isTerminated()) {
							l_counter = 0;
						}
						for (Map.Entry<RowId, ChangeData> entry : work.entrySet()) {
							ChangeData data = entry.getValue();
							if (createFiles) { // only write to disk if the client wants changes files written
										// to disk.
								LbFileUtils.writeFile(data);
								// also write the separate sql file for sql change data
								if (data.isSQL()) {
									LbFileUtils.writeSqlFile(data, tConn);
								}
							}

							// ret is keyed by file name, so two changes with the same file name
							// keep only the text put last.
							ret.put(data.getFILENAME(), data.getCHANGELOG());
							// written = 2 and file_name are what the controller query reads later;
							// until the commit below the row stays at 1.
							try (PreparedStatement updateStatement = tConn.prepareStatement(
									"UPDATE DATABASECHANGELOG_EXPORT SET written = 2, file_name = ? WHERE rowid = ?")){
								updateStatement.setString(1, entry.getValue().getFILENAME());
								updateStatement.setRowId(2,entry.getKey());
								updateStatement.executeUpdate();
							}
						}
						
						tConn.commit();
						work = getWork(command, type, tConn);
						// getWork can miss rows locked by other sessions, so fall back to any
						// unwritten rows regardless of type.
						if( work.isEmpty()){
							tConn.rollback();
							work = getWork(command,null,tConn);
						}
					}
					tConn.commit();
				} catch (Exception e) {
					Thread.currentThread().interrupt();
					throw new RejectedExecutionException(Throwables.getStackTraceAsString(e));
				}
			}

		};
	}

	/**
	 * Queues writer jobs on service. A type that is a key of orderedTypesLong gets one typed
	 * writer; a null type or any value not held as a key gets a single untyped writer that claims
	 * rows of every type.
	 */
	private void writeCaptureTable(LbExecutorService service, boolean createFiles, String type) {
		// iterate through OBJECT_TYPES and process
		if (null != type && orderedTypesLong.containsKey((type.toUpperCase()))) {
			if (type.equalsIgnoreCase("ALL")) {
				Map<String, Integer> orderedTypes = orderedTypesLong;
				for (Map.Entry<String, Integer> entry : orderedTypes.entrySet()) {

					this.writeCaptureTable(service, createFiles, entry.getKey());
				}
			} else {
				service.execute(makeRunner(type, createFiles));
			}
		} else {
			service.execute(makeRunner(null, createFiles));
		}
	}

	/**
	 * Runs every captured record through the SQL recognizer to set its object name and
	 * dependencies, and writes the record back to the capture table.
	 * 
	 * @throws IOException
	 * 
	 */
	private void processCaptureTable() throws SQLException, IOException {
		ProcessTimer stopWatch = new ProcessTimer("Method processCaptureTable", true, true);

		// Statement text is looked up by name in the XML query catalogue; columns are read by
		// position as rank, type, sequence, source, name, file name and dependencies, in the order
		// the ExportRec constructor takes them.
		String queryCaptureTable = QueryUtils.getXMLQueries().getQuery("queryCaptureTable", conn).getSql();

		try (PreparedStatement pstatement = conn.prepareStatement(queryCaptureTable);) {
			ResultSet rs;
			rs = pstatement.executeQuery();
			while (rs.next()) {
				ExportRec expRec = new ExportRec(rs.getInt(1), rs.getString(2), rs.getInt(3), rs.getClob(4),
						rs.getString(5), rs.getString(6), rs.getString(7));

				ExportRec expRec2 = loadDeps(expRec);

				// loadDeps updates the record from the recognizer as a side effect
				expRec2.updateBySeq();

			}
			// The snapshot uses the underlying connection of the Liquibase connection, not conn.
			if (capture) {
				SchemaGeneratorUtils.cloneCaptureTable(LbUtils.getLbConnection().getUnderlyingConnection(),
						"exp_process");
			}
			stopWatch.end();
		}

	}

	/**
	 * Method to load all the DDL and extract detailed into the capture table.
	 * 
	 * @param oType
	 * @param ctx
	 * @param ac
	 * @param conn
	 * @param timer
	 * @throws SQLException
	 */
	private void loadType(String oType, ScriptRunnerContext ctx, ActiveCommand ac, Connection conn, ProcessTimer timer)
			throws SQLException {

		// The named load call takes twenty positions: 1 is a VARCHAR out parameter, 2 the type's
		// rank from orderedTypesLong, 3 the type, 4 to 18 the DDL transform settings read by name
		// from the DDL namespace, 19 the changelog table name and 20 the filter.
		String callLoadCapture = QueryUtils.getXMLQueries().getQuery("callLoadCapture", conn).getSql();

		try (CallableStatement statement = conn.prepareCall(callLoadCapture);) {

			statement.registerOutParameter(1, java.sql.Types.VARCHAR);

			// A type missing from orderedTypesLong gives null here and intValue throws
			// NullPointerException; every key loadCaptureTable passes comes from that map.
			Integer rank = orderedTypesLong.get(oType);
			statement.setInt(2, rank.intValue());

			statement.setString(3, oType);
			HashMap<String, Object> ddls = DdlNamespace.getDDLParameters(ctx);
			// A null or empty settings map aborts this type's load with a SQLException, which the
			// job rethrows as RejectedExecutionException.
			if (ddls != null && !ddls.isEmpty()) {
				statement.setString(4, (String) ddls.get("BODY"));
				statement.setString(5, (String) ddls.get("CONSTRAINTS"));
				statement.setString(6, (String) ddls.get("CONSTRAINTS_AS_ALTER"));
				statement.setString(7, (String) ddls.get("FORCE"));
				statement.setString(8, (String) ddls.get("INHERIT"));
				statement.setString(9, (String) ddls.get("INSERT"));
				statement.setString(10, (String) ddls.get("PARTITIONING"));
				statement.setString(11, (String) ddls.get("PRETTY"));
				statement.setString(12, (String) ddls.get("REF_CONSTRAINTS"));
				statement.setString(13, (String) ddls.get("SEGMENT_ATTRIBUTES"));
				statement.setString(14, (String) ddls.get("SIZE_BYTE_KEYWORD"));
				statement.setString(15, (String) ddls.get("SPECIFICATION"));
				statement.setString(16, (String) ddls.get("SQLTERMINATOR"));
				statement.setString(17, (String) ddls.get("STORAGE"));
				statement.setString(18, (String) ddls.get("TABLESPACE"));

			} else {
				throw new SQLException("Unable to load DDL parameters");
			}

			statement.setString(19, (String) ac.getOptionValue(LBOptions.Options.DATABASE_CHANGELOG_TABLE_NAME));
			String filter = (String) ac.getOptionValue(LBOptions.Options.FILTER);
			if (null != filter) {
				// Double quotes are removed before binding, so a filter typed as "EMP" with quotes
				// is passed as EMP; with no filter the parameter is bound as null.
				String filterchange = filter.replace("\"", "");
				statement.setString(20, filterchange);
			} else {
				statement.setString(20, null);
			}

			statement.executeUpdate();
			// The commit makes the loaded rows visible to writer jobs, which claim them from other
			// connections.
			conn.commit(); // commit explicitly

		}



		timer.split("Load Type " + oType);
	}

	/**
	 * Method to sort the data by object rank and object sequence. Sorts the captured
	 * data into a ordered list
	 * 
	 * @throws SQLException
	 */
	private void sortCaptureTable() throws SQLException {

		ProcessTimer stopWatch = new ProcessTimer("Method sortCaptureTable", true, true);

		// The sort is a single named stored call with no parameters.
		String query = QueryUtils.getXMLQueries().getQuery("callSortCapture", conn).getSql();

		try (CallableStatement statement = conn.prepareCall(query);) {

			statement.execute();

			stopWatch.end();
		} catch (SQLException e) {
			// On failure the session is committed before the error is rethrown; if that commit
			// itself fails, its exception is logged and thrown instead of the original.
			try {
				conn.commit();
			} catch (SQLException e1) {
				Logger.warn(SchemaGenerator.class, e1);
				throw e1;
			}
			Logger.warn(SchemaGenerator.class, e);
			throw e;
		}

		if (capture) {
			SchemaGeneratorUtils.cloneCaptureTable(LbUtils.getLbConnection().getUnderlyingConnection(), "exp_sort");
		}
	}

	/**
	 * Chooses the generator from the data's change type, compared case-sensitively: null, empty
	 * and XML give XML, while SQL, YAML and JSON give their own format. Anything else, e.g.
	 * lower-case xml, throws UnsupportedOperationException. A new ChangeSetFactory is made on each
	 * call.
	 */
	public String getChangeLog(ChangeData data) throws LiquibaseException {
		ChangeSetFactory factory = new ChangeSetFactory();

		String cType = data.getCHANGETYPE();
		if (cType == null || cType.isEmpty()) {
			// Get XML Generator
			ChangeSet changeSet = factory.getChangeGenerator(ChangeSetFactory.TYPE.XML.toString(), data);
			return changeSet.getChange();
		}

		if (cType.equals("SQL")) {
			ChangeSet changeSetSQL = factory.getChangeGenerator(ChangeSetFactory.TYPE.SQL.toString(), data);
			return changeSetSQL.getChange();
		} else if (cType.equals("YAML")) {
			// Get YAML Generator
			ChangeSet changeSetYAML = factory.getChangeGenerator(ChangeSetFactory.TYPE.YAML.toString(), data);
			return changeSetYAML.getChange();
		} else if (cType.equals("JSON")) {
			// Get JSON Generator
			ChangeSet changeSetJSON = factory.getChangeGenerator(ChangeSetFactory.TYPE.JSON.toString(), data);
			return changeSetJSON.getChange();
		} else if (cType.equals("XML")) {
			// Get XML Generator
			ChangeSet changeSetXML = factory.getChangeGenerator(ChangeSetFactory.TYPE.XML.toString(), data);
			return changeSetXML.getChange();
		} else {
			// unsupported change type
			throw new UnsupportedOperationException("\nERROR: " + cType
					+ " is not a supported change format please adjsut your CHANGE_TYPE.");
		}
	}

	/**
	 * Method to process a record and extract deps via using SQL recognizer to
	 * extract the dependent object types (objtype, objname)
	 * 
	 * @param expRec
	 * @throws SQLException
	 * @throws IOException
	 */
	private ExportRec loadDeps(ExportRec expRec) throws SQLException, IOException {

		String ddl;
		try {

			// A failing getDDL is logged before it propagates to processCaptureTable.
			ddl = expRec.getDDL();

		} catch (Exception e) {
			Logger.warn(SchemaGenerator.class, e);
			throw e;
		}
		SqlRecognizer recognizer = new SqlRecognizer(ddl);
		List<String> names = recognizer.getObjectNames();

		List<String> deps = recognizer.getReferencedTypes();
		List<String> cleandep = new LinkedList<>();
		// recognizer is returning the name of the object plus all the dependences;
		// the first name is the object itself and is set back on the record without quotes.
		if (null != names && !names.isEmpty()) {
			expRec.setObjName(names.get(0).replace("\"", ""));
		}
		// Each dependency is upper-cased and unquoted, so "hr"."emp" becomes HR.EMP before joining
		// with commas.
		for (String dep : deps) {
			String replace = dep.toUpperCase().replace("\"", "");
			cleandep.add(replace);
		}
		String depList = Joiner.on(",").join(cleandep);
		String finalList;
		// Worked case: a 4010-character list whose last comma inside the first 4000 characters
		// sits at index 3990 keeps its first 3990 characters; a list with no comma there keeps the
		// plain 4000-character cut.
		if (depList.length() > 4000) {
			// cut at the last complete entry within the first 4000 characters
			String truncated = depList.substring(0, 4000);
			int lastComma = truncated.lastIndexOf(",");
			finalList = lastComma >= 0 ? truncated.substring(0, lastComma) : truncated;
		} else {
			finalList = depList;
		}
		expRec.setDeps(finalList);

		return expRec;

	}

	/**
	 * This method generates the XML formatted header for the controller file
	 * 
	 * @return The controller header string
	 */
	private String genControllerHeader() {
		// XML definition
		String retVal = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" + "<databaseChangeLog \n"
				+ "        xmlns=\"http://www.liquibase.org/xml/ns/dbchangelog\" \n"
				+ "        xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" \n"
				+ "        xmlns:n0=\"http://www.oracle.com/xml/ns/dbchangelog-ext\" \n"
				+ "        xsi:schemaLocation=\"http://www.liquibase.org/xml/ns/dbchangelog \n"
				+ "        http://www.liquibase.org/xml/ns/dbchangelog/dbchangelog-latest.xsd\">\n";

		return retVal;
	}

	/**
	 * This method generates the included file segment for the controller file
	 * 
	 * @param filename The name of the file to be included
	 * @return The resulting string
	 */
	private String genControllerInclude(String filename) {
		// <include file="%FILE%"/>
		String cleanFileName = filename;

		// Example: with working directory C:\work, C:\work\table\emp.xml loses the prefix to
		// \table\emp.xml, the substring drops the leading separator to table\emp.xml, and the
		// replace below gives table/emp.xml.
		if (filename.contains(LbUtils.getCWD())) {
			cleanFileName = filename.replace(LbUtils.getCWD(), "");
			cleanFileName = cleanFileName.substring(1);
		}
		// liquibase xsd needs the path to use forward slash i.e
		// /{folder-name}/{folder-name2..}{file.tyoe}
		cleanFileName = cleanFileName.replace("\\", "/");
		String include = "  <include file=\"%FILE%\"/> \n";
		// The placeholder is replaced with the cleaned path, giving one include element per call.
		include = LiquibaseStringUtils.replaceVal("%FILE%", cleanFileName, include);
		return include;
	}

	/**
	 * Method to call ORDS API to extract module definition and format into
	 * liquibase
	 * 
	 * @throws SQLException
	 */
	public String getOrdsModuleChangeLog() throws SQLException {

		String moduleChangeLog = null;

		String module = (String) command.getOptionValue(LBOptions.Options.MODULE_NAME);
		boolean enable = (Boolean) command.getOptionValue(LBOptions.Options.EXCLUDE_ENABLE_SCHEMA);
		boolean privs = (Boolean) command.getOptionValue(LBOptions.Options.EXCLUDE_PRIVS);

		// The exclude options are inverted in PL/SQL: an exclude flag of true is bound as 1, and
		// case when 1=0 yields false, so that part is left out; false binds 0 and includes it.
		String ordsQuery = "begin ? := ords_metadata.ords_export.export_module(P_MODULE_NAME => ?, P_INCLUDE_ENABLE_SCHEMA => case when ?=0 then true else false end, P_INCLUDE_PRIVS => case when ?=0 then true else false end); end;";

		try (CallableStatement stmt = conn.prepareCall(ordsQuery);) {

			// Position 1 is the CLOB result that getOrdsChangelog reads after executing.
			stmt.registerOutParameter(1, java.sql.Types.CLOB);
			stmt.setString(2, module);
			stmt.setInt(3, enable ? 1 : 0);
			stmt.setInt(4, privs ? 1 : 0);
			moduleChangeLog = getOrdsChangelog(stmt);
		}

		return moduleChangeLog;
	}

	/**
	 * Method to call ORDS API to extract schema definition and format into liquibase
	 * 
	 * @throws SQLException
	 */
	public String getOrdsSchemaChangeLog() throws SQLException {

		String schemaChangeLog = null;
		boolean enable = (Boolean) command.getOptionValue(LBOptions.Options.EXCLUDE_ENABLE_SCHEMA);
		boolean privs = (Boolean) command.getOptionValue(LBOptions.Options.EXCLUDE_PRIVS);

		String ordsQuery = "begin ? := ords_metadata.ords_export.export_schema(P_INCLUDE_ENABLE_SCHEMA => case when ?=0 then true else false end , P_INCLUDE_PRIVS => case when ?=0 then true else false end); end; ";

		try (CallableStatement stmt = conn.prepareCall(ordsQuery);) {

			stmt.registerOutParameter(1, java.sql.Types.CLOB);
			stmt.setInt(2, enable ? 1 : 0);
			stmt.setInt(3, privs ? 1 : 0);
			schemaChangeLog = getOrdsChangelog(stmt);
		}

		return schemaChangeLog;
	}

	/**
	 * Runs the prepared ORDS call, then sets the returned CLOB text as DDL, with object name ORDS
	 * and type SCRIPT, on the shared command before ChangeData is built from it. These options
	 * stay set on the command afterwards. Any failure is logged and reported, and null is returned
	 * instead of an exception.
	 */
	private String getOrdsChangelog(CallableStatement stmt) {
		Clob schemaChangeLog;
		try {
			stmt.execute();
			schemaChangeLog = stmt.getClob(1);

			command.setOptionValue(LBOptions.Options.OBJECT_NAME, "ORDS");
			command.setOptionValue(LBOptions.Options.OBJECT_TYPE, "SCRIPT");
			command.setOptionValue(LBOptions.Options.DDL, LiquibaseStringUtils.clobToString(schemaChangeLog));
			ChangeData data = new ChangeData(command);

			return getChangeLog(data);

		} catch (Exception e1) {
			Logger.warn(SchemaGenerator.class, e1);
			LbUtils.report(e1.getLocalizedMessage());
		}
		return null;

	}

	// used for ordering the object types in the capture table preserving order
	protected static Map<String, Integer> orderedTypesLong = Collections.unmodifiableMap(
			new LinkedHashMap<String, Integer>() {

				private static final long serialVersionUID = 1L;
				{
					// Ranks rise with insertion order, e.g. TABLE 21 before VIEW 27, with
					// OBJECT_GRANT 53 last; the rank is bound as parameter 2 of the load call.
					// CONSTRAINT, COMMENT, ROLE_GRANT and SYSTEM_GRANT have no entry here, so
					// loadCaptureTable queues no load job for them.
					put(TYPE_SPEC, 10);
					put(TYPE_BODY, 13);
					put(SEQUENCE, 15);
					put(DIRECTORY, 17);
					put(CLUSTER, 19);
					put(TABLE, 21);
					put(MATERIALIZED_VIEW_LOG, 23);
					put(MATERIALIZED_VIEW, 25);
					put(VIEW, 27);
					put(REF_CONSTRAINT, 29);
					put(DIMENSION, 31);
					put(PACKAGE_SPEC, 33);
					put(FUNCTION, 35);
					put(PROCEDURE, 37);
					put(DB_LINK, 39);
					put(SYNONYM, 41);
					put(INDEX, 42);
					put(TRIGGER, 45);
					put(PACKAGE_BODY, 47);
					put(JOB, 49);
					put(PUBLIC_SYNONYM, 51);
					put(OBJECT_GRANT, 53); // grants come last, after table creation
				}
			});

	@Getter
	private static final List<String> obj_types = new ArrayList<>(orderedTypesLong.keySet());
	static {
		java.util.Collections.sort(obj_types);
	}

	/**
	 * One capture-table row being reprocessed; as an inner class it uses the enclosing instance's
	 * conn and command.
	 */
	public class ExportRec {
		int rank;
		String oType;
		int seq;
		Clob source;
		String oName;
		String fName;
		@Setter
		String deps;

		public ExportRec(final int rank, final String oType, final int seq, final Clob source, final String oName,
				final String fName, final String deps) {
			this.rank = rank;
			this.oType = oType;
			this.seq = seq;
			this.source = source;
			this.oName = oName;
			this.fName = fName;
			this.deps = deps;
		}

		/**
		 * Wraps the text in a new Clob created on conn.
		 */
		public void setSource(String source) throws SQLException {
			Clob sourceClob = conn.createClob();
			sourceClob.setString(1, source);
			this.source = sourceClob;
		}

		public void setObjName(String oName) {
			this.oName = oName;
		}

		/**
		 * Types that are keys of ddlChangeTypes keep their captured text, trimmed and with the
		 * phrase REFERENCING FOR EACH ROW removed. Other types, such as TABLE, are treated as SXML
		 * and converted to DDL; that path first sets OBJECT_TYPE on the shared command and reads
		 * the whole CLOB, with its length cast to int.
		 */
		public String getDDL() throws SQLException, IOException {
			if (ddlChangeTypes.containsKey(oType)) {
				return LiquibaseStringUtils.trim(LiquibaseStringUtils.clobToString(source))
						.replace("REFERENCING FOR EACH ROW", "");
			}

			command.setOptionValue(LBOptions.Options.OBJECT_TYPE, oType);
			return DbmsMetaUtils.getDdlFromXmlorSxml(conn, source.getSubString(1, (int) source.length()).trim(), oType,
					"sxml");
		}

		/**
		 * Writes back source, name, file name and dependencies, binding type and sequence last as
		 * positions 5 and 6 of the named statement, and commits each record on its own; on failure
		 * it logs, rolls back and rethrows.
		 */
		public void updateBySeq() throws SQLException {
			String updateCaptureTable = QueryUtils.getXMLQueries().getQuery("updateCaptureTablebySeq", conn).getSql();

			try (PreparedStatement update = conn.prepareStatement(updateCaptureTable);) {
				update.setClob(1, this.source);
				update.setString(2, this.oName);
				update.setString(3, this.fName);
				update.setString(4, this.deps);
				update.setString(5, this.oType);
				update.setInt(6, this.seq);
				update.executeUpdate();

				conn.commit();
			} catch (SQLException e) {
				Logger.warn(SchemaGenerator.class, e);
				conn.rollback();

				throw e;
			}
		}

		public Clob getSource() {
			return source;
		}
	}
}
