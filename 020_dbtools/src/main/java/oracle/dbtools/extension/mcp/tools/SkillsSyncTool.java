/*
 * Registers the skills_sync MCP tool, which refreshes a local copy of the Oracle skills repository
 * and installs skills into the AI assistant directories detected under a home path. Each call
 * parses its arguments, logs the request, then calls the registry engine's initialize, sync and
 * install steps in that order. The repository status and installation report feed both a text
 * summary and structured content. The engine and home path are fixed at construction and shared by
 * every call. Any exception becomes an error result carrying the MCP_ERROR text.
 */
package oracle.dbtools.extension.mcp.tools;

import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.spec.McpSchema;

import java.nio.file.Path;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import oracle.dbtools.extension.mcp.schemas.Schemas;
import oracle.dbtools.extension.mcp.utils.McpUtils;
import oracle.dbtools.mcp.McpMessages;
import oracle.dbtools.mcp.api.Mcp;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.skills.registry.RepositoryStatus;
import oracle.dbtools.skills.registry.SkillInstallationReport;
import oracle.dbtools.skills.registry.SkillsRegistryEngine;

public class SkillsSyncTool implements Mcp.Feature {
    public static final String name = "skills_sync";
    public static final String TITLE = "Sync Skills";
    public static final String DESCRIPTION = "Synchronizes Oracle-maintained skills from the official Oracle skills repository and installs them into detected AI assistant skill directories. "
            + "Use this tool to refresh the local Oracle skills catalog or install a specific list of Oracle skill root directories.";

    private final SkillsRegistryEngine registryEngine;
    private final Path home;

    /**
     * Uses the default registry engine, with the JVM's user.home directory as the installation
     * root.
     */
    public SkillsSyncTool() {
        this(SkillsRegistryEngine.defaultEngine(), Path.of(System.getProperty("user.home")));
    }

    /**
     * Both arguments are required; a null engine or home fails at construction with
     * NullPointerException.
     */
    SkillsSyncTool(SkillsRegistryEngine registryEngine, Path home) {
        this.registryEngine = Objects.requireNonNull(registryEngine);
        this.home = Objects.requireNonNull(home);
    }

    @Override
    public void configure(Mcp.Definition definition) {
        McpServer.SingleSessionSyncSpecification specification = definition.specification();
        McpSchema.Tool tool = McpSchema.Tool.builder()
                .name(name)
                .annotations(ToolAnnotationSupport.toolAnnotations(TITLE, false, true, false, true))
                .description(DESCRIPTION)
                .inputSchema(Schemas.getSchema(Schemas.SchemaName.SKILLS_SYNC_SCHEMA))
                .outputSchema(Schemas.getSchemaMap(Schemas.SchemaName.SKILLS_SYNC_OUTPUT_SCHEMA))
                .build();

        specification.toolCall(tool, (exchange, arguments) -> {
            try {
                ScriptRunnerContext ctx = definition.find(ScriptRunnerContext.class).orElseGet(ScriptRunnerContext::new);
                String model = McpUtils.optionalArgument(arguments.arguments(), "model", McpUtils.MODEL_DEFAULT_VALUE);
                String mcpClientName = exchange.getClientInfo().name();
                // skill_names is read straight from the argument map rather than through
                // optionalArgument, so a list, a single string or no value are all accepted.
                List<String> skillNames = skillNames(arguments.arguments().get("skill_names"));
                String version = McpUtils.optionalArgument(arguments.arguments(), "version", "latest");
                // force is false unless the argument is present and parses to true.
                boolean force = booleanArgument(arguments.arguments().get("force"));

                logSync(ctx, model, mcpClientName);

                // initialize is called on every call, and the install step is reached only after
                // the sync returns without throwing.
                registryEngine.initialize();
                RepositoryStatus status = registryEngine.syncOracleSkillsRepository(version);
                SkillInstallationReport report = registryEngine.installOracleSkillsToDetectedAgents(home, skillNames, force);

                return McpSchema.CallToolResult.builder()
                        .addTextContent(summary(status, report, skillNames, force))
                        .structuredContent(structuredContent(status, report, skillNames, force))
                        .isError(false)
                        .build();
            } catch (Exception e) {
                return new McpSchema.CallToolResult(Collections.singletonList(new McpSchema.TextContent(
                        McpMessages.format("MCP_ERROR", e.getLocalizedMessage()))), true, null, null);
            }
        });
    }

    private void logSync(ScriptRunnerContext ctx, String model, String mcpClientName) throws Exception {
        String logMessage = McpMessages.getString("SKILLS_SYNC_LOG_MESSAGE");
        // Without a database connection the message goes only to the MCP log file, so logging
        // needs no session; with a connection it goes through mcpLogs on the context.
        if (ctx.getCurrentConnection() == null) {
            McpUtils.appendMcpLogFile(name, model, mcpClientName, logMessage);
        } else {
            McpUtils.mcpLogs(ctx, name, model, mcpClientName, McpUtils.McpCapabilities.TOOL, logMessage);
        }
    }

    /**
     * Normalizes skill_names. For a collection, each element is turned into a string and trimmed,
     * blanks are dropped, and duplicates are removed keeping the first occurrence, so [" a ", "a",
     * ""] gives [a]. Any other value is one trimmed name, so "a,b" stays a single name, and a
     * blank or null value gives an empty list.
     */
    private List<String> skillNames(Object value) {
        if (value == null) {
            return List.of();
        }
        if (value instanceof Collection<?> values) {
            return values.stream()
                    .map(String::valueOf)
                    .map(String::trim)
                    .filter(name -> !name.isEmpty())
                    .distinct()
                    .toList();
        }
        String name = String.valueOf(value).trim();
        if (name.isEmpty()) {
            return List.of();
        }
        return List.of(name);
    }

    private boolean booleanArgument(Object value) {
        // Boolean.parseBoolean accepts only true in any case, so null, yes or 1 all give false.
        return value != null && Boolean.parseBoolean(String.valueOf(value));
    }

    /**
     * Lists pass through formatValues, so an empty or null list prints as none.
     */
    private String summary(RepositoryStatus status, SkillInstallationReport report, List<String> skillNames, boolean force) {
        return """
                Oracle skills sync complete.
                Repository: %s
                Commit: %s
                Requested version: %s
                Resolved ref: %s
                Resolved commit: %s
                Requested skills: %s
                Force overwrite: %s
                Installed skills: %d
                Detected agents: %s
                Missing requested skills: %s
                Conflicts: %s
                """.formatted(
                status.path().toAbsolutePath(),
                status.commit(),
                status.requestedVersion(),
                status.resolvedRef(),
                status.resolvedCommit(),
                formatValues(skillNames),
                force,
                report.installedCount(),
                formatValues(report.detectedAgentIds()),
                formatValues(report.missingSkillNames()),
                formatValues(report.conflictTargets()));
    }

    private Map<String, Object> structuredContent(RepositoryStatus status, SkillInstallationReport report, List<String> skillNames, boolean force) {
        // Map.of rejects null keys and values with NullPointerException, so a null field in the
        // status or report ends in the catch's error result. Unlike the summary, this map leaves
        // out missing skill names and passes lists as they are.
        return Map.of(
                "repository", status.path().toAbsolutePath().toString(),
                "commit", status.commit(),
                "requested_version", status.requestedVersion(),
                "resolved_ref", status.resolvedRef(),
                "resolved_commit", status.resolvedCommit(),
                "requested_skills", skillNames,
                "force", force,
                "installed_skills", report.installedCount(),
                "detected_agents", report.detectedAgentIds(),
                "conflicts", report.conflictTargets());
    }

    private String formatValues(List<String> values) {
        if (values == null || values.isEmpty()) {
            return "none";
        }
        return String.join(", ", values);
    }
}
