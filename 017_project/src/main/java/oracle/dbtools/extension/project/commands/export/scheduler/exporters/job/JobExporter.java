/*
 * Builds a PL/SQL anonymous block that recreates one scheduler job from what the dictionary
 * reports about it. getObjectDDL reads the job row from all_scheduler_jobs and its argument rows
 * from all_scheduler_job_args, filtering both by owner and name and passing both queries through
 * the DictionaryViews translator first. Columns of the job row become named parameters of a
 * create_job call. Logging level, priority, run limit and failure limit are held back and emitted
 * afterwards as set_attribute calls. These are followed by argument-setting calls, an enable call
 * when the job was enabled, and the closing end and slash.
 */
package oracle.dbtools.extension.project.commands.export.scheduler.exporters.job;

import java.sql.Array;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Struct;
import java.time.OffsetDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Map.Entry;

import oracle.arbori.util.DictionaryViews;
import oracle.arbori.util.Pair;
import oracle.dbtools.extension.project.commands.export.scheduler.SchedulerObjectExporter;
import oracle.dbtools.extension.project.commands.export.scheduler.utils.SchedulerExportUtils;
import oracle.sql.ANYDATA;
import oracle.sql.BFILE;
import oracle.sql.Datum;
import oracle.sql.TypeDescriptor;

public class JobExporter implements SchedulerObjectExporter {

	/**
	 * Nine fractional digits and an offset written as +hh:mm, so a time of noon at offset +02:00
	 * prints as 12:00:00.000000000 +02:00 after the date.
	 */
	private static final DateTimeFormatter TIMESTAMP_FORMAT = DateTimeFormatter
			.ofPattern("yyyy-MM-dd HH:mm:ss.SSSSSSSSS xxx");

	private final DictionaryViews dictViews;
	private final Connection conn;
	private final String objectName;
	private final String objectOwner;
	/**
	 * Decides the job name form through getEffectiveObjectName, and whether program and schedule
	 * references carry their upper-cased owner.
	 */
	private final boolean emitSchema;

	/**
	 * Constructor for exporting Scheduler Job objects (DBMS_SCHEDULER.job objects)
	 * 
	 * @param dictViews   The dictionary views used to translate queries against
	 *                    Oracle dictionary views.
	 * @param conn        The connection used to execute queries against the DB
	 * @param objectName  The name of the scheduler job to export.
	 * @param objectOwner The owner of the job.
	 * @param emitSchema  True if objects should have schemas prepended.
	 */
	public JobExporter(DictionaryViews dictViews, Connection conn, String objectName, String objectOwner,
			boolean emitSchema) {
		this.dictViews = dictViews;
		this.conn = conn;
		this.objectName = objectName;
		this.objectOwner = objectOwner;
		this.emitSchema = emitSchema;
	}

	@Override
	public String getObjectDDL() throws SQLException {
		String value, column, query;
		boolean isFirst;
		String effectiveObjectName = SchedulerExportUtils.getEffectiveObjectName(this.emitSchema, this.objectName,
				this.objectOwner);
		// Every parameter added later starts with a leading comma, so the list stays well formed
		// after job_name whichever optional parameters end up emitted.
		String ret = "begin\n" + "      dbms_scheduler.create_job (\n" + "         job_name => '" + effectiveObjectName
				+ "' \n ";
		// Owner and name are pasted into the query text as literals, so inner single quotes are
		// doubled, turning O'NEIL into O''NEIL.
		String ownerLiteral = this.objectOwner.replace("'", "''");
		String nameLiteral = this.objectName.replace("'", "''");
		query = "SELECT job_style,  \n"
				+ " job_type, \n job_action, \n program_owner,  \n program_name, \n schedule_owner, \n schedule_name, \n start_date, \n repeat_interval, \n end_date, \n job_class, \n enabled, \n auto_drop, \n comments, \n number_of_arguments, \n logging_level, \n job_priority, \n max_runs, \n max_failures \n"
				+ "FROM all_scheduler_jobs \n WHERE OWNER = '" + ownerLiteral + "' \n"
				+ "AND JOB_NAME = '" + nameLiteral + "'\n";
		String queryJobArguments = "SELECT argument_name,  \n" + " argument_position,  \n argument_type, \n value, \n anydata_value \n"
				+ "FROM all_scheduler_job_args \n WHERE OWNER = '" + ownerLiteral + "' \n"
				+ "AND JOB_NAME = '" + nameLiteral + "'\n";
		
		// The text that actually runs is whatever the translator returns, not necessarily the text
		// built above.
		query = this.dictViews.translate(query);
		queryJobArguments = this.dictViews.translate(queryJobArguments);

		String logging_level = "";
		String job_priority = "";
		String max_runs = "";
		String max_failures = "";
		// Attribute name to ready-made PL/SQL value text for the set_attribute calls;
		// job_arguments maps argument position to that argument's collected columns.
		HashMap<String, String> additional_attributes = new HashMap<>();
		HashMap<Integer, HashMap<String, Object>> job_arguments = new HashMap<>();
		// Stays empty when no job row is found; the enable step is then skipped and the block
		// holds only create_job with job_name.
		String enabledState = "";

		try (Statement stmt = this.conn.createStatement(); ResultSet rs = stmt.executeQuery(query)) {
			// Any rows after the first are read but ignored.
			isFirst = true;
			// only the first row describes the job
			while (rs.next()) {
				if (isFirst) {
					column = "job_type";
					value = rs.getString(column);
					if (value != null) {
						value = "'" + value.toUpperCase() + "'";
						ret += "," + column + "=>" + value + "\n";
					}

					column = "job_action";
					value = rs.getString(column);
					if (value != null) {
						value = "'" + SchedulerExportUtils.sanitize(value) + "'";
						ret += "," + column + "=>" + value + "\n";
					} else if (rs.getString("program_name") != null && rs.getString("program_owner") != null) {
						if (this.emitSchema) {
							value = "'\"" + rs.getString("program_owner").toUpperCase() + "\".\""
									+ rs.getString("program_name").toUpperCase() + "\"'";
						} else {
							value = "'\"" + rs.getString("program_name") + "\"'";
						}
						
						ret += ",program_name => " + value + "\n";

						// job_style is emitted only on this program-based path.
						column = "job_style";
						value = "'" + rs.getString(column).toUpperCase() + "'";
						ret += "," + column + "=>" + value + "\n";
					}

					// A named schedule replaces the inline start_date, repeat_interval and
					// end_date, so those three are written only in the else branch.
					if (rs.getString("schedule_name") != null && rs.getString("schedule_owner") != null) {
						if (this.emitSchema) {
							value = "'\"" + rs.getString("schedule_owner").toUpperCase() + "\".\""
									+ rs.getString("schedule_name").toUpperCase() + "\"'";
						} else {
							value = "'\"" + rs.getString("schedule_name") + "\"'";
						}
						
						ret += ",schedule_name => " + value + "\n";
					} else {
						column = "start_date";
						OffsetDateTime startValue = rs.getObject(column, OffsetDateTime.class);
						if (startValue != null) {
							// The date is written as yyyy-mm-dd hh:mm:ss.f +hh:mm, the form an ANSI
							// timestamp literal with time zone accepts. A null date is written as
							// an explicit null.
							value = toTimestampLiteral(startValue);
							ret += "," + column + "=>" + value + "\n";
						} else {
							ret += ("," + column + " => null\n");
						}

						column = "repeat_interval";
						value = rs.getString(column);
						if (value != null) {
							value = toSqlStringLiteral(value);
						}
						// A null value concatenates as the text null, which the block reads as a
						// SQL null; comments and auto_drop below behave the same way.
						ret += "," + column + " => " + value + "\n";

						column = "end_date";

						OffsetDateTime endValue = rs.getObject(column, OffsetDateTime.class);
						if (endValue != null) {
							value = toTimestampLiteral(endValue);
							ret += "," + column + " => " + value + "\n";
						} else {
							ret += ("," + column + " => null\n");
						}
					}

					column = "job_class";
					value = "'" + rs.getString(column).toUpperCase() + "'";
					ret += "," + column + " => " + value + "\n";

					column = "enabled";
					value = rs.getString(column);
					// enabled is not passed to create_job; it is only remembered so enabling can
					// come last, after attributes and argument values are set.
					enabledState = value;
					column = "comments";
					value = rs.getString(column);
					if (value != null) {
						value = toSqlStringLiteral(value);
					}
					ret += "," + column + " => " + value + "\n";

					column = "auto_drop";
					value = rs.getString(column);
					ret += "," + column + " => " + value + "\n";

					column = "number_of_arguments";
					value = rs.getString(column);
					if (value != null) {
						// parseInt normalizes the text to a plain integer; non-numeric text would
						// throw NumberFormatException.
						ret += "," + column + " => " + Integer.parseInt(value) + "\n";
					}

					column = "logging_level";
					value = rs.getString(column);

					if (value != null) {
						// Spaces become underscores, so FAILED RUNS yields
						// DBMS_SCHEDULER.LOGGING_FAILED_RUNS, written unquoted as a package
						// constant reference.
						logging_level = "DBMS_SCHEDULER.LOGGING_" + value.replace(' ', '_');
						additional_attributes.put("logging_level", logging_level);
					}

					column = "job_priority";
					value = rs.getString(column);
					if (value != null) {
						// Priority and the two limits are kept as the returned text and later
						// written unquoted, as numbers.
						job_priority = value;
						additional_attributes.put("job_priority", job_priority);
					}

					column = "max_runs";
					value = rs.getString(column);
					if (value != null) {
						max_runs = value;
						additional_attributes.put("max_runs", max_runs);
					}

					column = "max_failures";
					value = rs.getString(column);
					if (value != null) {
						max_failures = value;
						additional_attributes.put("max_failures", max_failures);
					}
					isFirst = false;
				}
			}
		}

		try (Statement stmt = this.conn.createStatement(); ResultSet rs = stmt.executeQuery(queryJobArguments)) {
			while (rs.next()) {
				// One map per argument row, holding its type, its plain value text and, under
				// anydata, either null or the decoded ANYDATA details.
				HashMap<String, Object> argumentAttributes = new HashMap<>();

				column = "argument_type";
				argumentAttributes.put(column, rs.getString(column));

				column = "value";
				argumentAttributes.put(column, rs.getString(column));
				
				column = "anydata_value";
				// The cast requires the driver to return oracle.sql.ANYDATA for this column.
				ANYDATA anyDataValue = (ANYDATA) rs.getObject(column);
				if (anyDataValue != null) {
					Map<String, Object> anyDataValueAttributes = new HashMap<>();
					TypeDescriptor typeDescriptor = anyDataValue.getTypeDescriptor();
					Datum anyDataDatum = anyDataValue.accessDatum();
					typeDescriptor.toDatum(conn);
					anyDataValueAttributes.put("type", typeDescriptor.getTypeCode());
					anyDataValueAttributes.put("typeSchema", typeDescriptor.getSchemaName());
					anyDataValueAttributes.put("typeName", typeDescriptor.getTypeName());
					// Arrays start with an empty list that handleArray fills; structs become
					// Arrays.toString text such as [1, abc]; BFILEs become ('DIR','file') with
					// null parts replaced by empty strings.
					if (anyDataDatum instanceof Array array) {
						anyDataValueAttributes.put("value", new ArrayList<Object>());
						SchedulerExportUtils.handleArray(array, anyDataValueAttributes);
					} else if (anyDataDatum instanceof Struct anyDataStruct) {
						Object[] attributes = anyDataStruct.getAttributes();
						anyDataValueAttributes.put("value", Arrays.toString(attributes));
					} else if ((Object) anyDataDatum instanceof BFILE anyDataBFILE) {
						String dirAlias = anyDataBFILE.getDirAlias();
						String fileName = anyDataBFILE.getName();
						dirAlias = dirAlias != null ? dirAlias : "";
						fileName = fileName != null ? fileName : "";
						anyDataValueAttributes.put("value", "('" + dirAlias + "','" + fileName + "')");
					} else {
						// A null datum leaves no value key at all.
						if (anyDataDatum != null) {
							anyDataValueAttributes.put("value", anyDataDatum.stringValue());
						}
					}
					argumentAttributes.put("anydata", anyDataValueAttributes);
				} else {
					argumentAttributes.put("anydata", null);
				}
				column = "argument_position";
				// Positions are the map keys, so a repeated position replaces the earlier row.
				job_arguments.put(Integer.parseInt(rs.getString(column)), argumentAttributes);
			}
		}

		// Closes create_job; all further calls are separate statements inside the same block.
		ret += ");\n";
		String arg_val;

		// HashMap iteration order is unspecified, so the order of the set_attribute calls is not
		// fixed.
		Iterator<Entry<String, String>> additionalAttributesIterator = additional_attributes.entrySet().iterator();
		while (additionalAttributesIterator.hasNext()) {
			Map.Entry<String, String> pair = additionalAttributesIterator.next();
			ret += "      dbms_scheduler.set_attribute(\n" + "   name => '" + effectiveObjectName + "',\n"
					+ "   attribute => '" + pair.getKey() + "',\n" + "   value => " + pair.getValue() + "\n);\n";
		}

		Iterator<Entry<Integer, HashMap<String, Object>>> jobArgumentsIterator = job_arguments.entrySet().iterator();
		while (jobArgumentsIterator.hasNext()) {
			Map.Entry<Integer, HashMap<String, Object>> argument = jobArgumentsIterator.next();
			arg_val = (String) argument.getValue().get("value");
			HashMap<?, ?> anyDataValue = (HashMap<?, ?>) argument.getValue().get("anydata");

			// Arguments with no ANYDATA are set from their plain value text, and skipped entirely
			// when that is null.
			if (anyDataValue == null) {
				if(arg_val == null)
					continue;
				ret += "      dbms_scheduler.set_job_argument_value(\n" + "   job_name => '" + effectiveObjectName + "',\n"
						+ "   argument_position => " + argument.getKey() + ",\n" + "   argument_value => "
						+ toSqlStringLiteral(arg_val) + "\n);\n";
				continue;
			}

			// type code 9 is VARCHAR2
			if (((Integer) anyDataValue.get("type")) == 9) {
				ret += "      dbms_scheduler.set_job_argument_value(\n" + "   job_name => '" + effectiveObjectName + "',\n"
						+ "   argument_position => " + argument.getKey() + ",\n" + "   argument_value => "
						+ toSqlStringLiteral(arg_val) + "\n);\n";
				continue;
			}

			// Only the placeholder text in value triggers the ANYDATA path;
			// computeAnydataConversion supplies the SYS.ANYDATA constructor name and its argument
			// text. Other non-VARCHAR2 arguments produce no call.
			if ("<NON-VARCHAR2 VALUE>".equalsIgnoreCase(arg_val)) {
				Pair<String, String> procAndValue = SchedulerExportUtils.computeAnydataConversion(anyDataValue);
				String correctProcedure = procAndValue.first();
				String valueOfAnydata = procAndValue.second();
				ret += "      dbms_scheduler.set_job_anydata_value(\n" + "   job_name => '" + effectiveObjectName + "',\n"
						+ "   argument_position => " + argument.getKey() + ",\n"
						+ "   argument_value => SYS.ANYDATA." + correctProcedure + "(" + valueOfAnydata + ")\n);\n";
			}
		}

		// Matches TRUE in any case; the empty string left when no row was found never matches.
		if (enabledState.equalsIgnoreCase("true")) {
			ret += SchedulerExportUtils.enableObject(effectiveObjectName);
		}

		// The slash after end makes SQL*Plus-style script runners execute the block.
		ret += "end;\n" + "/\n";
		return ret;
	}

	/** ANSI timestamp with time zone literal: timestamp 'yyyy-mm-dd hh:mm:ss.f +hh:mm'. */
	private static String toTimestampLiteral(OffsetDateTime t) {
		// An offset of five hours west prints as -05:00, which the timestamp literal reads as the
		// time zone.
		return "timestamp '" + t.format(TIMESTAMP_FORMAT) + "'";
	}

	/** Safe SQL literal using Oracle quoting (doubling inner single quotes). */
	private static String toSqlStringLiteral(String s) {
		// Doubling quotes keeps the text inside one literal, so it's becomes 'it''s'.
		return "'" + s.replace("'", "''") + "'";
	}
}
