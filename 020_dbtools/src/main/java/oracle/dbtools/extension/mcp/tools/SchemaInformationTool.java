/*
 * Registers the schema_information MCP tool. Its handler reads optional arguments, requires an
 * active connection, and then either describes the schema inline or hands a generated SQL script
 * to a background job. The synchronous path asks SchemaInfoService for CSV sections and returns
 * each section as one text item. The asynchronous path builds a script of bind-variable setup plus
 * the queries for the chosen level from QueryUtils, and submits it through JobsHandler. Any
 * exception from either path, including the not-connected error, becomes an error result instead
 * of propagating. escapeLiteral and parseLevel serve only the asynchronous script.
 */
package oracle.dbtools.extension.mcp.tools;

import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.spec.McpError;
import io.modelcontextprotocol.spec.McpSchema;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.extension.mcp.schemas.Schemas;
import oracle.dbtools.extension.mcp.utils.McpUtils;
import oracle.dbtools.mcp.McpMessages;
import oracle.dbtools.mcp.api.Mcp;
import oracle.dbtools.mcp.background.JobsHandler;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.schemainfo.SchemaInfoFormat;
import oracle.dbtools.raptor.newscriptrunner.commands.schemainfo.SchemaInfoRequest;
import oracle.dbtools.raptor.newscriptrunner.commands.schemainfo.SchemaInfoResult;
import oracle.dbtools.raptor.newscriptrunner.commands.schemainfo.SchemaInfoSection;
import oracle.dbtools.raptor.newscriptrunner.commands.schemainfo.SchemaInfoService;
import oracle.dbtools.raptor.query.mcp.QueryUtils;

/**
 * Tool to get a description of a schema from the connected Oracle Database.
 * <p>
 * The tool supports two execution modes:
 * <ul>
 * <li><b>SYNCHRONOUS</b>: Returns the results within the request/response cycle.</li>
 * <li><b>ASYNCHRONOUS</b>: Submits the schema queries as a background task.</li>
 * </ul>
 */
public class SchemaInformationTool implements Mcp.Feature {
    /**
     * Tool name.
     */
    public static final String name = "schema_information";

    /**
     * Tool title.
     */
    public static final String TITLE = "Schema Information";

    /**
     * Tool description.
     */
    public static final String DESCRIPTION = """
            Returns a complete description of the connected schema optimised for LLM consumption.
            It supports synchronous and asynchronous execution types via the `execution_type` argument.

             The tool accepts the following arguments:
             - `model`: The model associated with the schema (default: [MODEL_DEFAULT_VALUE]).
             - `schema`: The schema to analyze (default: the currently connected schema).
             - `level`: The level of detail for the schema information (default: BRIEF, options: BRIEF, DETAILED, OVERVIEW, TABLE_DETAILS).
             - `objects_list`: A comma-separated list of objects to include (default: all objects).
             - `filter`: A filter to apply to the object names (default: '%').
             - `execution_type`: The execution type (default: SYNCHRONOUS, options: SYNCHRONOUS, ASYNCHRONOUS).

             If `execution_type` is SYNCHRONOUS, the tool blocks and waits for the result.
             If `execution_type` is ASYNCHRONOUS, the tool attempts to return quickly: if execution completes within ~2 seconds, it returns the final result in this response;
             if it takes longer, it submits a background task and returns structured content containing `tool_request_id` instead of the final result.
            
            Call this tool immediately after connecting and before generating any SQL or answering any question about the schema structure or data. Do not use `sql_run` to query the data dictionary for structural information — this tool is faster and more complete.

            Requires an active database connection. If no connection is active, call connect first.
            """ + McpUtils.MCP_FIXED_ARGS_PROMPT;

    /**
     * Detail level for schema information retrieval.
     */
    private enum LEVEL {
        /**
         * Basic schema objects.
         */
        BRIEF,

        /**
         * Basic and full schema objects plus optimized DDL.
         */
        DETAILED,

        /**
         * High-level schema overview.
         */
        OVERVIEW,

        /**
         * Full table details.
         */
        TABLE_DETAILS
    }

    @Override
    public void configure(Mcp.Definition definition) {
        McpServer.SingleSessionSyncSpecification specification = definition.specification();
        // The flags passed to ToolAnnotationSupport are read-only, destructive, idempotent and
        // open-world, in that order. So this tool is marked read-only and idempotent, not
        // destructive, with a closed world.
        McpSchema.Tool tool = McpSchema.Tool.builder()
                .name(name)
                .annotations(ToolAnnotationSupport.toolAnnotations(TITLE, true, false, true, false))
                .description(DESCRIPTION)
                .inputSchema(Schemas.getSchema(Schemas.SchemaName.SCHEMA_INFORMATION_SCHEMA))
                .build();

        specification.toolCall(tool, (exchange, args) -> {
            try {
                // Uses the context registered on the definition when there is one; otherwise a new
                // context is created for this call alone.
                ScriptRunnerContext ctx = definition.find(ScriptRunnerContext.class).orElseGet(ScriptRunnerContext::new);
                String model = McpUtils.optionalArgument(args.arguments(), "model", McpUtils.MODEL_DEFAULT_VALUE);
                // The schema default comes from the current connection and is null when there is
                // none; a missing connection is rejected a few lines below anyway.
                String schema = McpUtils.optionalArgument(args.arguments(), "schema",
                        ctx.getCurrentConnection() != null ? ctx.getCurrentConnection().getSchema() : null);
                String level = McpUtils.optionalArgument(args.arguments(), "level", LEVEL.BRIEF.name());
                // The parsed level drives only the asynchronous switch; the synchronous path
                // passes the raw level string to SchemaInfoRequest unchanged.
                LEVEL levelValue = parseLevel(level);
                String objectsList = McpUtils.optionalArgument(args.arguments(), "objects_list", "");
                String filter = McpUtils.optionalArgument(args.arguments(), "filter", "%");
                String executionType = McpUtils.optionalArgument(args.arguments(), "execution_type", Schemas.ToolsExecutionType.SYNCHRONOUS.toString());

                // Thrown here but caught by the handler's own catch, so the client sees an isError
                // result carrying the NOT_CONNECTED text, not a protocol error.
                if (ctx.getCurrentConnection() == null) {
                    throw McpError.builder(-32000)
                            .message(McpMessages.getString("NOT_CONNECTED"))
                            .build();
                }

                String schemaObjectsBasicQuery = QueryUtils.getSchemaObjectsBasic(ctx);
                String schemaObjectsQuery = QueryUtils.getSchemaObjectsFull(ctx);
                String schemaObjectsTablesQuery = QueryUtils.getSchemaObjectsFullTables(ctx);
                String schemaOverviewQuery = QueryUtils.getSchemaOverview(ctx);
                String optimizedDdlQuery = QueryUtils.getOptimizedDdl(ctx);

                // When QueryUtils yields no query at all for this context, the call succeeds with
                // empty content in both execution modes, before any logging.
                if (schemaObjectsQuery == null && schemaObjectsTablesQuery == null &&
                        schemaOverviewQuery == null && optimizedDdlQuery == null &&
                        schemaObjectsBasicQuery == null) {
                    return McpSchema.CallToolResult.builder()
                            .content(List.of())
                            .isError(false)
                            .build();
                }

                // The match ignores case, and any value other than ASYNCHRONOUS, including a
                // misspelling, falls through to the synchronous path.
                if (Schemas.ToolsExecutionType.ASYNCHRONOUS.toString().equalsIgnoreCase(executionType)) {
                    // Sets the output format on the same context the background task is given; the
                    // property stays on that context after this call.
                    ctx.putProperty("sqlformat", McpUtils.MCP_RETURN_FORMAT);
                    JobsHandler handler = new JobsHandler();

                    // Logs the connected schema, not the schema argument, so a request for another
                    // schema is still logged under the session's own.
                    McpUtils.mcpLogs(ctx, name, model, exchange.getClientInfo().name(), McpUtils.McpCapabilities.TOOL,
                            McpMessages.format("SCHEMA_METADATA_LOG_MESSAGE", ctx.getCurrentConnection().getSchema()));

                    // The script first declares three bind variables and then assigns them, so
                    // both steps come before any query the switch appends.
                    String defineVariables = "VAR schema VARCHAR2(50);\n" +
                            " VAR sub_object_list_regex VARCHAR2(1000);\n" +
                            " VAR objects_list VARCHAR2(1000);\n" +
                            " ";
                    // Each value goes through escapeLiteral before being placed between single
                    // quotes; for example, a filter of EMP% yields the line EXEC
                    // :sub_object_list_regex := 'EMP%';.
                    String bindVariables = "EXEC :schema := '" + escapeLiteral(schema) + "';\n" +
                            " EXEC :sub_object_list_regex := '" + escapeLiteral(filter) + "';\n" +
                            " EXEC :objects_list := '" + escapeLiteral(objectsList) + "';\n" +
                            " ";

                    StringBuilder asyncSql = new StringBuilder(defineVariables)
                            .append(bindVariables);

                    // Each level appends its queries in a fixed order, ends each with a semicolon
                    // and newline, and skips any that QueryUtils returned as null. For example,
                    // DETAILED appends basic objects, then full objects, then optimized DDL. A
                    // level whose queries are all null leaves a script with only the variable
                    // setup.
                    switch (levelValue) {
                        case BRIEF -> {
                            if (schemaObjectsBasicQuery != null) asyncSql.append(schemaObjectsBasicQuery).append(";\n");
                        }
                        case DETAILED -> {
                            if (schemaObjectsBasicQuery != null) asyncSql.append(schemaObjectsBasicQuery).append(";\n");
                            if (schemaObjectsQuery != null) asyncSql.append(schemaObjectsQuery).append(";\n");
                            if (optimizedDdlQuery != null) asyncSql.append(optimizedDdlQuery).append(";\n");
                        }
                        case TABLE_DETAILS -> {
                            if (schemaObjectsTablesQuery != null) asyncSql.append(schemaObjectsTablesQuery).append(";\n");
                        }
                        case OVERVIEW -> {
                            if (schemaOverviewQuery != null) asyncSql.append(schemaOverviewQuery).append(";\n");
                        }
                    }

                    // The whole script is submitted as one task on ctx, with JobsHandler's default
                    // long-polling duration as the wait passed to submitBackgroundTask.
                    return McpUtils.submitBackgroundTask(handler,
                            new JobsHandler.Task(ctx, asyncSql.toString()),
                            JobsHandler.defaultLongPollingDuration());

                } else {
                    //SYNCHRONOUS
                    McpUtils.mcpLogs(ctx, name, model, exchange.getClientInfo().name(), McpUtils.McpCapabilities.TOOL,
                            McpMessages.format("SCHEMA_METADATA_LOG_MESSAGE", ctx.getCurrentConnection().getSchema()));

                    // Only this path uses SchemaInfoService, and it fixes CSV as the section
                    // format whatever the arguments are.
                    SchemaInfoResult result = new SchemaInfoService().getSchemaInfo(ctx, SchemaInfoRequest.builder()
                            .schema(schema)
                            .level(level)
                            .objectsList(objectsList)
                            .filter(filter)
                            .format(SchemaInfoFormat.CSV)
                            .build());

                    List<McpSchema.Content> metadata = new ArrayList<>();
                    // Each returned section becomes one text content item, in the order the result
                    // lists them; no sections gives an empty, non-error result.
                    for (SchemaInfoSection section : result.getSections()) {
                        metadata.add(new McpSchema.TextContent(section.toText()));
                    }
                    return new McpSchema.CallToolResult(metadata, false, null, null);
                }
            } catch (Exception e) {
                // Catches every exception from both paths and wraps its localized message in the
                // MCP_ERROR text, with isError set to true.
                return new McpSchema.CallToolResult(Collections.singletonList(new McpSchema.TextContent(McpMessages.format("MCP_ERROR", e.getLocalizedMessage()))), true, null, null);
            }
        });
    }

    /**
     * Doubles single quotes and turns line breaks into CHR concatenations so the value stays
     * inside a single-line SQL string literal.
     */
    private static String escapeLiteral(String value) {
        // A null value is returned as null instead of being escaped.
        if (value == null) {
            return null;
        }
        // Carriage returns are replaced before line feeds. So O'Brien followed by CRLF and X
        // becomes O''Brien' || CHR(13) || '' || CHR(10) || 'X, with an empty literal between the
        // two CHR calls.
        return value.replace("'", "''")
                .replace("\r", "' || CHR(13) || '")
                .replace("\n", "' || CHR(10) || '");
    }

    /**
     * Maps the level argument to LEVEL ignoring case, so detailed gives DETAILED. Null or an
     * unknown name such as FULL falls back to BRIEF instead of failing.
     */
    private static LEVEL parseLevel(String level) {
        if (level == null) {
            return LEVEL.BRIEF;
        }
        try {
            return LEVEL.valueOf(level.toUpperCase());
        } catch (IllegalArgumentException ignored) {
            return LEVEL.BRIEF;
        }
    }
}
