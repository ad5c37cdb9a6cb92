/*
 * Builds a text description of a database schema on the current connection and returns it as a
 * list of titled sections. getSchemaInfo fills in defaults for a missing request or missing fields
 * and picks catalog queries by level. It overrides the context's "sqlformat" and "sql.format.full"
 * properties while the queries run and restores them in a finally block. Each query gets the
 * schema, objects_list and sub_object_list_regex values bound by name, plus readiness_session when
 * one is given. TABLE format keeps only the first column of each row, while CSV passes the whole
 * result set through ResultSetFormatter.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.schemainfo;

import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import oracle.dbtools.db.ResultSetFormatter;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.Messages;
import oracle.dbtools.raptor.query.mcp.QueryUtils;
import oracle.jdbc.OraclePreparedStatement;

public class SchemaInfoService {
	public static final String SCHEMA_OVERVIEW = Messages.getString("SCHEMA_INFO_SECTION_SCHEMA_OVERVIEW");
	public static final String DETAILED_SCHEMA_OBJECTS_OVERVIEW = Messages.getString("SCHEMA_INFO_SECTION_DETAILED_SCHEMA_OBJECTS_OVERVIEW");
	public static final String BASIC_SCHEMA_OBJECTS_LISTING = Messages.getString("SCHEMA_INFO_SECTION_BASIC_SCHEMA_OBJECTS_LISTING");
	public static final String OPTIMIZED_TABLE_DDL_OUTLINE = Messages.getString("SCHEMA_INFO_SECTION_OPTIMIZED_TABLE_DDL_OUTLINE");
	public static final String WARNING = Messages.getString("SCHEMA_INFO_SECTION_WARNING");
	public static final String ANNOTATIONS_UNAVAILABLE_WARNING =
			Messages.getString("SCHEMA_INFO_ANNOTATIONS_UNAVAILABLE_WARNING");
	public static final String READINESS_UNAVAILABLE_WARNING =
			Messages.getString("SCHEMA_INFO_READINESS_UNAVAILABLE_WARNING");
	public static final String READINESS_SESSION_NOT_FOUND =
			Messages.getString("SCHEMA_INFO_READINESS_SESSION_NOT_FOUND");
	public static final String CSV_SQL_FORMAT = "csv";

	public SchemaInfoResult getSchemaInfo(ScriptRunnerContext ctx, SchemaInfoRequest request) throws SQLException {
		Objects.requireNonNull(ctx, "ctx");
		if (ctx.getCurrentConnection() == null) {
			throw new IllegalStateException(Messages.getString("SCHEMA_INFO_CONNECTION_REQUIRED"));
		}

		// A null request behaves like a default-built one. The objects list defaults to empty and
		// the filter to "%", and a blank readiness session becomes null so it is neither checked
		// nor bound.
		SchemaInfoRequest effectiveRequest = request == null ? SchemaInfoRequest.builder().build() : request;
		String schema = resolveSchema(ctx, effectiveRequest.getSchema());
		String objectsList = valueOrDefault(effectiveRequest.getObjectsList(), "");
		String filter = valueOrDefault(effectiveRequest.getFilter(), "%");
		String readinessSession = blankToNull(effectiveRequest.getReadinessSession());
		SchemaInfoLevel level = Objects.requireNonNullElse(effectiveRequest.getLevel(), SchemaInfoLevel.BRIEF);
		SchemaInfoFormat format = Objects.requireNonNullElse(effectiveRequest.getFormat(), SchemaInfoFormat.TABLE);

		String schemaObjectsBasicQuery = QueryUtils.getSchemaObjectsBasic(ctx);
		String schemaObjectsQuery = QueryUtils.getSchemaObjectsFull(ctx);
		String schemaObjectsTablesQuery = QueryUtils.getSchemaObjectsFullTables(ctx);
		String schemaOverviewQuery = QueryUtils.getSchemaOverview(ctx);
		String optimizedDdlQuery = QueryUtils.getOptimizedDdl(ctx);
		// When every query lookup returns null, an empty result comes back before any context
		// property is changed, so the finally block is not needed here.
		if (schemaObjectsQuery == null
				&& schemaObjectsTablesQuery == null
				&& schemaOverviewQuery == null
				&& optimizedDdlQuery == null
				&& schemaObjectsBasicQuery == null) {
			return new SchemaInfoResult(List.of());
		}

		// These are saved because applyFormat overwrites both properties, and the finally block
		// puts the saved values back.
		Object previousSqlFormat = ctx.getProperty("sqlformat");
		Object previousSqlFormatFull = ctx.getProperty("sql.format.full");
		try {
			applyFormat(ctx, format);
			List<SchemaInfoSection> sections = new ArrayList<>();
			switch (level) {
				case OVERVIEW -> {
					// A readiness session swaps in the readiness variant of the overview query. If
					// that variant is null, a single warning section is added and break leaves the
					// switch, so the plain overview query is not used as a fallback. Otherwise the
					// session id is verified before the query runs.
					if (readinessSession != null) {
						schemaOverviewQuery = QueryUtils.getSchemaOverviewReadiness(ctx);
						if (schemaOverviewQuery == null) {
							sections.add(readinessWarningSection());
							break;
						}
						requireReadinessSession(ctx, readinessSession);
					}
					if (schemaOverviewQuery != null) {
						sections.add(section(SCHEMA_OVERVIEW,
								renderTextQuery(ctx, schemaOverviewQuery, schema, objectsList, filter, format,
										readinessSession)));
					} else {
						// This is reached only without a readiness session, when the plain
						// overview query is null.
						sections.add(annotationWarningSection());
					}
				}
				// Follows the same readiness pattern as OVERVIEW, using the table-details query
				// and its readiness variant.
				case TABLE_DETAILS -> {
					if (readinessSession != null) {
						schemaObjectsTablesQuery = QueryUtils.getSchemaObjectsFullTablesReadiness(ctx);
						if (schemaObjectsTablesQuery == null) {
							sections.add(readinessWarningSection());
							break;
						}
						requireReadinessSession(ctx, readinessSession);
					}
					if (schemaObjectsTablesQuery != null) {
						sections.add(section(DETAILED_SCHEMA_OBJECTS_OVERVIEW,
								renderTextQuery(ctx, schemaObjectsTablesQuery, schema, objectsList, filter, format,
										readinessSession)));
					} else {
						sections.add(annotationWarningSection());
					}
				}
				// Adds up to three sections in a fixed order: the basic listing, the DDL outline
				// and then the detailed overview. A null query is skipped with no warning section.
				// The basic listing always goes through ResultSetFormatter, whatever the requested
				// format.
				case DETAILED -> {
					if (schemaObjectsBasicQuery != null) {
						sections.add(section(BASIC_SCHEMA_OBJECTS_LISTING,
								renderQuery(ctx, schemaObjectsBasicQuery, schema, objectsList, filter)));
					}
					if (optimizedDdlQuery != null) {
						String optimizedDdlResult = renderTextQuery(ctx, optimizedDdlQuery, schema, objectsList,
								filter, format);
						if (optimizedDdlResult != null) {
							sections.add(section(OPTIMIZED_TABLE_DDL_OUTLINE, optimizedDdlResult));
						}
					}
					if (schemaObjectsQuery != null) {
						sections.add(section(DETAILED_SCHEMA_OBJECTS_OVERVIEW,
								renderTextQuery(ctx, schemaObjectsQuery, schema, objectsList, filter, format)));
					}
				}
				// BRIEF and any other level give only the basic listing, or no sections at all
				// when that query is null.
				default -> {
					if (schemaObjectsBasicQuery != null) {
						sections.add(section(BASIC_SCHEMA_OBJECTS_LISTING,
								renderQuery(ctx, schemaObjectsBasicQuery, schema, objectsList, filter)));
					}
				}
			}
			return new SchemaInfoResult(sections);
		} finally {
			// Runs even when a query throws, so a failed call does not leave the CSV format
			// switched on in the context.
			ctx.putProperty("sqlformat", previousSqlFormat);
			ctx.putProperty("sql.format.full", previousSqlFormatFull);
		}
	}

	private String resolveSchema(ScriptRunnerContext ctx, String schema) throws SQLException {
		if (schema == null || schema.isBlank()) {
			// A null or blank schema falls back to the connection's current schema.
			return ctx.getCurrentConnection().getSchema();
		}
		return schema;
	}

	private String valueOrDefault(String value, String defaultValue) {
		return value == null ? defaultValue : value;
	}

	private String blankToNull(String value) {
		return value == null || value.isBlank() ? null : value;
	}

	private SchemaInfoSection section(String title, String content) {
		return new SchemaInfoSection(title, content);
	}

	SchemaInfoSection annotationWarningSection() {
		return section(WARNING, ANNOTATIONS_UNAVAILABLE_WARNING);
	}

	SchemaInfoSection readinessWarningSection() {
		return section(WARNING, READINESS_UNAVAILABLE_WARNING);
	}

	/**
	 * Checks that the session id exists in dbtools$ai_readiness_sessions; a missing row raises
	 * READINESS_SESSION_NOT_FOUND.
	 */
	private void requireReadinessSession(ScriptRunnerContext ctx, String readinessSession) throws SQLException {
		try (OraclePreparedStatement ps = (OraclePreparedStatement) ctx.getCurrentConnection().prepareStatement(
				"select 1 from dbtools$ai_readiness_sessions where id = :readiness_session")) {
			ps.setStringAtName("readiness_session", readinessSession);
			try (ResultSet rs = ps.executeQuery()) {
				if (!rs.next()) {
					throw new SQLException(READINESS_SESSION_NOT_FOUND);
				}
			}
		} catch (SQLException e) {
			// ORA-00942: the readiness sessions table does not exist
			if (e.getErrorCode() == 942) {
				throw new SQLException(READINESS_UNAVAILABLE_WARNING, e);
			}
			throw e;
		}
	}

	private void applyFormat(ScriptRunnerContext ctx, SchemaInfoFormat format) {
		// CSV sets "csv", and TABLE clears the property to null; "sql.format.full" is cleared in
		// both cases.
		ctx.putProperty("sqlformat", format == SchemaInfoFormat.CSV ? CSV_SQL_FORMAT : null);
		ctx.putProperty("sql.format.full", null);
	}

	private String renderTextQuery(ScriptRunnerContext ctx, String query, String schema, String objectsList,
			String filter, SchemaInfoFormat format) throws SQLException {
		return renderTextQuery(ctx, query, schema, objectsList, filter, format, null);
	}

	private String renderTextQuery(ScriptRunnerContext ctx, String query, String schema, String objectsList,
			String filter, SchemaInfoFormat format, String readinessSession) throws SQLException {
		// Chooses between the two renderings: a CSV request gets the full formatted result set,
		// and anything else gets the first column of each row joined into text.
		if (format == SchemaInfoFormat.CSV) {
			return renderQuery(ctx, query, schema, objectsList, filter, readinessSession);
		}
		return renderFirstColumn(ctx, query, schema, objectsList, filter, readinessSession);
	}

	private String renderFirstColumn(ScriptRunnerContext ctx, String query, String schema, String objectsList,
			String filter) throws SQLException {
		return renderFirstColumn(ctx, query, schema, objectsList, filter, null);
	}

	private String renderFirstColumn(ScriptRunnerContext ctx, String query, String schema, String objectsList,
			String filter, String readinessSession) throws SQLException {
		try (OraclePreparedStatement ps = (OraclePreparedStatement) ctx.getCurrentConnection().prepareStatement(query)) {
			ps.setStringAtName("schema", schema);
			ps.setStringAtName("objects_list", objectsList);
			ps.setStringAtName("sub_object_list_regex", filter);
			// readiness_session is bound only when a session was given, which happens only for the
			// readiness query variants.
			if (readinessSession != null) {
				ps.setStringAtName("readiness_session", readinessSession);
			}
			try (ResultSet rs = ps.executeQuery()) {
				StringBuilder out = new StringBuilder();
				// Each row adds its first column and a newline: rows "A" and "B" give "A\nB\n",
				// and no rows give an empty string. A SQL NULL value appends the text "null".
				while (rs.next()) {
					out.append(rs.getString(1)).append('\n');
				}
				return out.toString();
			}
		}
	}

	private String renderQuery(ScriptRunnerContext ctx, String query, String schema, String objectsList, String filter) throws SQLException {
		return renderQuery(ctx, query, schema, objectsList, filter, null);
	}

	private String renderQuery(ScriptRunnerContext ctx, String query, String schema, String objectsList,
			String filter, String readinessSession) throws SQLException {
		// The formatter writes into an in-memory buffer that is decoded as UTF-8 once the
		// statement has run.
		try (OraclePreparedStatement ps = (OraclePreparedStatement) ctx.getCurrentConnection().prepareStatement(query);
				ByteArrayOutputStream output = new ByteArrayOutputStream();
				BufferedOutputStream bufferedOutput = new BufferedOutputStream(output)) {
			ps.setStringAtName("schema", schema);
			ps.setStringAtName("objects_list", objectsList);
			ps.setStringAtName("sub_object_list_regex", filter);
			if (readinessSession != null) {
				ps.setStringAtName("readiness_session", readinessSession);
			}
			try (ResultSet rs = ps.executeQuery()) {
				ResultSetFormatter formatter = new ResultSetFormatter(ctx);
				formatter.setProgressUpdater(ctx.getTaskProgressUpdater());
				formatter.formatResults(bufferedOutput, rs, query);
				// BufferedOutputStream holds bytes until it is flushed, so reading output before
				// this call could return truncated text.
				bufferedOutput.flush();
				return output.toString(StandardCharsets.UTF_8);
			}
		} catch (IOException e) {
			throw new SQLException(Messages.getString("SCHEMA_INFO_RENDER_ERROR"), e);
		}
	}
}
