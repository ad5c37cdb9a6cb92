/*
 * Registers the "request_status" tool, which reports the state of a background job started by
 * another tool and, once the job has ended, its result. The handler requires a current connection
 * and sets the sqlformat property. It parses tool_request_id as an integer job id, logs the poll,
 * and asks a JobsHandler for the job's status. A finished or failed job returns the stored result
 * text, any other state returns just the status value, and every exception becomes an MCP_ERROR
 * result.
 */
package oracle.dbtools.extension.mcp.tools;

import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.spec.McpError;
import io.modelcontextprotocol.spec.McpSchema;
import io.modelcontextprotocol.spec.McpSchema.CallToolResult;
import io.modelcontextprotocol.spec.McpSchema.TextContent;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.extension.mcp.schemas.Schemas;
import oracle.dbtools.extension.mcp.utils.McpUtils;
import oracle.dbtools.mcp.McpMessages;
import oracle.dbtools.mcp.api.Mcp;
import oracle.dbtools.mcp.background.JobsHandler;
import oracle.dbtools.raptor.backgroundTask.IRaptorTaskStatus;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public class DBToolsGetToolRequest implements Mcp.Feature{

  public static final String NAME = "request_status";

  public static final String TITLE = "Request Status";

  /**
   * Instructions for the calling model describing the polling loop and the RUNNING, FAILED and
   * FINISHED outcomes it will see.
   */
  public static final String DESCRIPTION = "Retrieves the current status and (if available) the final result of a previously submitted asynchronous tool call.\n" +
          "Use this tool when another tool returns structured content containing `tool_request_id` instead of a final result (typically because the original request exceeded the synchronous/inline time limit). Call this tool with that `tool_request_id` to poll until the request completes.\n" +
          "Use this as the required checkpoint before retrying, optimizing, or replacing related expensive SQL.\n"+
          "Possible outcomes:\n" +
          "- RUNNING: The request is still in progress; no final result is available yet. Retry after a short delay. Do not start replacement or remediated SQL while the related request is still running.\n" +
          "- FAILED: The request completed with an error; the response contains error details.\n" +
          "- FINISHED: The request completed successfully; the response contains the final result payload produced by the original tool.\n"+
          "Note: This tool requires a database connection.\n";

  @Override
  public void configure(Mcp.Definition definition) {
    McpServer.SingleSessionSyncSpecification specification = definition.specification();

    final McpSchema.Tool tool = McpSchema.Tool.builder()
        .name(NAME)
        .annotations(ToolAnnotationSupport.toolAnnotations(TITLE, true, false, true, false))
        .description(DESCRIPTION)
        .inputSchema(Schemas.getSchema(Schemas.SchemaName.DBTOOLS_GET_TOOL_REQUEST_SCHEMA))
        .build();

    specification.toolCall(tool, (exchange, args) -> {
      List<McpSchema.Content> contents = new ArrayList<>();

      try {
        // Falls back to a newly constructed context when the definition has no ScriptRunnerContext
        // registered.
        ScriptRunnerContext ctx = definition.find(ScriptRunnerContext.class).orElseGet(ScriptRunnerContext::new);
        String model = McpUtils.optionalArgument(args, "model", McpUtils.MODEL_DEFAULT_VALUE);
        String toolRequest_id = McpUtils.requiredArgument(args, "tool_request_id");
        String mcpClientName = exchange.getClientInfo().name();

        // The McpError thrown here is caught by the generic handler below and returned as an
        // MCP_ERROR result rather than propagating.
        if (ctx.getCurrentConnection() == null) {
          throw McpError.builder(-32000).message(McpMessages.getString("NOT_CONNECTED")).build();
        }
        ctx.putProperty("sqlformat", McpUtils.MCP_RETURN_FORMAT);

        // The id must be a decimal integer, for example "42"; a value such as "job-42" throws
        // NumberFormatException and produces the INVALID_JOB_ID message.
        int jobId = Integer.parseInt(toolRequest_id);
        JobsHandler jobHandler = new JobsHandler();

        // The poll is logged before the status lookup, so every poll is recorded whatever the
        // job's state.
        McpUtils.mcpLogs(ctx, NAME, model, mcpClientName, McpUtils.McpCapabilities.TOOL, McpMessages.format("JOB_STATUS_LOG_MESSAGE", jobId));

        IRaptorTaskStatus jobStatus = jobHandler.getJobStatus(jobId);

        // Only the two terminal states have a result to fetch; for a failed job the result text
        // carries the error details.
        if (IRaptorTaskStatus.FINISHED.equals(jobStatus) || IRaptorTaskStatus.FAILED.equals(jobStatus)){
          contents.add(new TextContent(jobHandler.getJobResult(jobId)));
        } else {
          // For a job still in progress the response is only the status value, so the client polls
          // again.
          contents.add(new TextContent(jobStatus.value()));
        }

      } catch (NumberFormatException e) {
        // This catch must stay ahead of the generic Exception catch, since Java rejects a subclass
        // catch placed after its superclass.
        return new CallToolResult(
            Collections.singletonList(
                new TextContent(McpMessages.format("MCP_ERROR", McpMessages.getString("INVALID_JOB_ID") + " " + e.getLocalizedMessage()))
            ), true, null, null);
      } catch (Exception e) {
        return new CallToolResult(
            Collections.singletonList(
                new TextContent(McpMessages.format("MCP_ERROR", e.getLocalizedMessage()))
            ), true, null, null);
      }

      return new McpSchema.CallToolResult(contents, false, null, null);
    });
  }
}
