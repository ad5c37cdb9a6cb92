package oracle.dbtools.extension.project.commands.export.scheduler.exporters.job_class;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

import oracle.arbori.util.DictionaryViews;
import oracle.dbtools.extension.project.commands.export.scheduler.SchedulerObjectExporter;
import oracle.dbtools.extension.project.commands.export.scheduler.utils.SchedulerExportUtils;

/**
 * Builds a PL/SQL anonymous block that recreates one job class through
 * DBMS_SCHEDULER.create_job_class.
 */
public class JobClassExporter implements SchedulerObjectExporter {
	
	private final DictionaryViews dictViews;
	private final Connection conn;
	private final String objectName;
	private final String objectOwner;
	private final boolean emitSchema;

	/**
	 * Constructor for exporting Scheduler Job Class objects (DBMS_SCHEDULER.job_class objects)
	 * 
	 * @param dictViews The dictionary views used to translate queries against Oracle dictionary views.
	 * @param conn				The connection used to execute queries against the DB
	 * @param objectName				The name of the scheduler job class to export.
	 * @param objectOwner				The owner of the job class.
	 * @param emitSchema				True if objects should have schemas prepended.
	 */
	public JobClassExporter(DictionaryViews dictViews, Connection conn, String objectName, String objectOwner, boolean emitSchema) {
		this.dictViews = dictViews;
		this.conn = conn;
		this.objectName = objectName;
		this.objectOwner = objectOwner;
		this.emitSchema = emitSchema;
	}

	@Override
	public String getObjectDDL() throws SQLException {
		String value, column, query;
		String effectiveObjectName = SchedulerExportUtils.getEffectiveObjectName(this.emitSchema, this.objectName, this.objectOwner);
		String ret = "BEGIN\n" + "      DBMS_SCHEDULER.create_job_class (\n" + "         job_class_name => '" + effectiveObjectName
				+ "' \n ";

		query = "SELECT resource_consumer_group,  \n" + " service,  \n logging_level,  \n log_history, \n comments \n"
				+ "FROM all_scheduler_job_classes \n" + "\tWHERE OWNER = '" + this.objectOwner.replace("'", "''") + "' \n"
				+ "AND JOB_CLASS_NAME = '" + this.objectName.replace("'", "''") + "'\n";
		
		query = this.dictViews.translate(query);

		try (Statement stmt = this.conn.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
			// Every row appends a full parameter set with no first-row guard, so the query must
			// match at most one row. With none, only job_class_name is passed.
			while (rs.next()) {
				column = "resource_consumer_group";
				value = rs.getString(column);
				if (value != null) {
					value = "'" + value.replace("'", "''") + "'";
				}
				// A null value concatenates as the bare word null, giving a SQL NULL argument.
				ret = ret + "," + column + "=>" + value + "\n";

				column = "service";
				value = rs.getString(column);
				if (value != null) {
					value = "'" + value.replace("'", "''") + "'";
				}
				ret = ret + "," + column + "=>" + value + "\n";

				column = "logging_level";
				value = rs.getString(column);
				// The view reports FAILED RUNS with a space, while the constant is
				// LOGGING_FAILED_RUNS. Other levels are appended as they are; for example, RUNS
				// gives DBMS_SCHEDULER.LOGGING_RUNS. The column must be non-null here.
				if (!value.equalsIgnoreCase("failed runs")) 
					value = "DBMS_SCHEDULER.LOGGING_" + rs.getString(column);
				else
					value = "DBMS_SCHEDULER.LOGGING_FAILED_RUNS";
				ret = ret + "," + column + "=>" + value + "\n";

				column = "log_history";
				value = rs.getString(column);
				ret = ret + "," + column + "=>" + value + "\n";

				column = "comments";
				value = rs.getString(column);
				if (value != null) {
					value = "'" + value.replace("'", "''") + "'";
				}
				ret = ret + "," + column + "=>" + value + "\n";

			}
		}

		ret = ret + ");\n" + "    END;\n" + "/\n";
		return ret;
	}
}
