/*
 * Validates annotation targets supplied by an MCP client and either writes them to the database or
 * reports what would be written. The tool-call handler checks the arguments, the connection and
 * the AI enrichment install, then parses the annotations. It gives each one a resolved target and
 * drops any that name an internal object or a missing table or column. In PERSIST mode each kept
 * annotation goes through the set query, with an edit and retry path under UPSERT. Both modes
 * return a JSON summary of accepted and rejected targets grouped by reason. Per-call state lives
 * in locals; the only shared state is the static mapper and the internal-object list.
 */
package oracle.dbtools.extension.mcp.tools;

import com.fasterxml.jackson.annotation.JsonProperty;

import io.modelcontextprotocol.json.McpJsonDefaults;
import io.modelcontextprotocol.json.McpJsonMapper;
import io.modelcontextprotocol.server.McpServer;
import io.modelcontextprotocol.spec.McpSchema;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import oracle.dbtools.extension.mcp.exceptions.AuditTableException;
import oracle.dbtools.extension.mcp.schemas.Schemas;
import oracle.dbtools.extension.mcp.utils.McpUtils;
import oracle.dbtools.mcp.McpMessages;
import oracle.dbtools.mcp.api.Mcp;
import oracle.dbtools.rag.utils.AIEnrichmentStatusChecker;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.query.mcp.QueryUtils;

/**
 * MCP tool that generates annotations from MCP client-provided metadata findings.
 *
 * <p>The tool can operate in:
 * <ul>
 *   <li>{@code PERSIST} mode: persists annotations via supported APIs.</li>
 *   <li>{@code PREVIEW} mode (default): returns annotations in MCP response only.</li>
 * </ul>
 * </p>
 *
 * <p>This is the client-findings variant. It does not discover metadata; it
 * validates and persists the metadata provided in the request.</p>
 */
public class AnnotationGenerateTool implements Mcp.Feature {
    /** Tool name exposed to MCP clients. */
    public static final String NAME = "annotation_generate";
    private static final String TITLE = "Generate Annotations";

    /** Detailed tool description shown to MCP clients. */
    public static final String DESCRIPTION = """
Persists or previews annotations for metadata targets provided by the MCP client.
CREATE preserves an existing annotation with the same target and label; UPSERT creates it or updates its value.
DATABASE annotations omit name; SCHEMA annotations default name to the connected schema; all other targets require name.
The tool can persist annotations through the metadata_annotations APIs or return them in preview mode.
""";

    /**
     * Operation values are compared after upper-casing with Locale.ROOT, so "upsert" from a client
     * matches UPSERT_OPERATION.
     */
    private static final String CREATE_OPERATION = "CREATE";
    private static final String UPSERT_OPERATION = "UPSERT";
    private static final String INVALID_OPERATION_MESSAGE = "operation must be CREATE or UPSERT.";

    /**
     * One static mapper is shared by every call for parsing arguments, writing summaries and
     * writing error payloads.
     */
    private static final McpJsonMapper JSON_MAPPER = McpJsonDefaults.getMapper();
    /**
     * Upper-case names of the tool's own log table and the annotation catalog objects; a target
     * whose trimmed, upper-cased name, or the table part of a column name, equals one of these is
     * rejected before any existence check.
     */
    private static final List<String> INTERNAL_OBJECTS = List.of(
            "DBTOOLS$MCP_LOG",
            "ANNOTATIONS_USAGE$",
            "ANNOTATIONS_GROUPS$",
            "ANNOTATIONS_GROUP_MEMBERS$",
            "ANNOTATIONS_PREBUILT$",
            "METADATA_ANNOTATIONS_USAGE",
            "METADATA_ANNOTATIONS_GROUPS",
            "METADATA_ANNOTATIONS_GROUP_MEM",
            "METADATA_PREBUILT_ANNOTATIONS",
            "METADATA_ANNOTATIONS",
            "PRVT_ANNOTATIONS_INTERNAL"
    );

    /**
     * Holds no instance state; everything a call needs is built inside configure's handler or
     * passed to static helpers.
     */
    public AnnotationGenerateTool() {
    }

    @Override
    public void configure(Mcp.Definition definition) {
        // Registers one tool on the session specification; the handler below runs once per client
        // call, and every failure ends up as an error result rather than a thrown exception.
        McpServer.SingleSessionSyncSpecification specification = definition.specification();
        McpSchema.Tool tool = McpSchema.Tool.builder()
                .name(NAME)
                .title(TITLE)
                .annotations(ToolAnnotationSupport.toolAnnotations(TITLE, false, true, false, false))
                .description(DESCRIPTION)
                .inputSchema(Schemas.getSchema(Schemas.SchemaName.ANNOTATION_GENERATE))
                .build();

        // Every early return below produces an error result with isError set and no database
        // writes, so the order of checks decides which message a client sees first.
        specification.toolCall(tool, (exchange, args) -> {
            List<McpSchema.Content> contents = new ArrayList<>();
            try {
                Map<String, Object> arguments = args.arguments();
                // When the definition has no registered context, a new ScriptRunnerContext is
                // used, and its connection is read just below.
                ScriptRunnerContext ctx = definition.find(ScriptRunnerContext.class)
                        .orElseGet(ScriptRunnerContext::new);
                String model = McpUtils.optionalArgument(arguments, "model", McpUtils.MODEL_DEFAULT_VALUE);
                String mcpClient = exchange.getClientInfo().name();
                // The mode defaults to PREVIEW and is upper-cased, so "persist" is accepted and
                // anything other than PREVIEW or PERSIST is refused before the connection is
                // touched.
                String executionMode = McpUtils.optionalArgument(
                        arguments,
                        "execution_mode",
                        "PREVIEW"
                ).toUpperCase(Locale.ROOT);
                if (!"PREVIEW".equals(executionMode) && !"PERSIST".equals(executionMode)) {
                    return buildErrorResult(McpMessages.getString("ANNOTATION_GENERATE_INVALID_EXECUTION_MODE"));
                }
                String operation = McpUtils.optionalArgument(
                        arguments,
                        "operation",
                        CREATE_OPERATION
                ).toUpperCase(Locale.ROOT);
                if (!CREATE_OPERATION.equals(operation) && !UPSERT_OPERATION.equals(operation)) {
                    return buildErrorResult(INVALID_OPERATION_MESSAGE);
                }

                // Only synchronous execution is supported; the default is upper-cased and compared
                // with the enum constant's name, and any other value ends the call.
                String executionType = McpUtils.optionalArgument(
                        arguments,
                        "execution_type",
                        Schemas.ToolsExecutionType.SYNCHRONOUS.toString()
                ).toUpperCase(Locale.ROOT);
                if (!Schemas.ToolsExecutionType.SYNCHRONOUS.name().equals(executionType)) {
                    return buildErrorResult(McpMessages.getString("ANNOTATION_GENERATE_ASYNC_NOT_SUPPORTED"));
                }

                // A connection is required even in PREVIEW, because target resolution and the
                // existence checks query the database.
                Connection conn = ctx.getCurrentConnection();
                if (conn == null) {
                    return buildErrorResult(McpMessages.getString("NOT_CONNECTED"));
                }
                // Annotations are only handled when the AI enrichment support is installed on this
                // connection.
                if (!AIEnrichmentStatusChecker.isInstalled(conn)) {
                    return buildErrorResult(McpMessages.getString("ANNOTATION_GENERATE_AI_ENRICHMENT_NOT_INSTALLED"));
                }

                // A missing argument, an empty string or an empty array all lead to the
                // required-annotations error.
                List<AnnotationResult> providedAnnotations = parseAnnotations(arguments.get("annotations"));
                if (providedAnnotations.isEmpty()) {
                    return buildErrorResult(McpMessages.getString("ANNOTATION_GENERATE_ANNOTATIONS_REQUIRED"));
                }

                // The call is logged only after every global precondition has passed, and the
                // message includes the connected schema.
                McpUtils.mcpLogs(
                        ctx,
                        NAME,
                        model,
                        mcpClient,
                        McpUtils.McpCapabilities.TOOL,
                        McpMessages.format("ANNOTATION_GENERATE_LOG_MESSAGE", conn.getSchema())
                );

                // accepted holds resolved targets that passed validation; rejectedByReason maps
                // each reason message to the object names rejected for it, in the order the
                // reasons first appear.
                List<AnnotationResult> accepted = new ArrayList<>();
                Map<String, List<String>> rejectedByReason = new LinkedHashMap<>();
                int rejectedCount = 0;

                // A null entry or a blank type, label or value fails the whole call rather than
                // rejecting one entry. Entries already checked are not persisted yet at that
                // point, because persisting only starts after this loop.
                for (AnnotationResult annotation : providedAnnotations) {
                    if (annotation == null
                            || isBlank(annotation.type())
                            || isBlank(annotation.label())
                            || isBlank(annotation.value())) {
                        return buildErrorResult(McpMessages.getString("ANNOTATION_GENERATE_MISSING_FIELDS"));
                    }
                    // Throws IllegalArgumentException for a DATABASE target with a name or a
                    // non-schema target without one; the outer catch turns that into an error for
                    // the whole call.
                    AnnotationResult resolvedAnnotation = resolveAnnotationTarget(conn, annotation);

                    // The internal-object check runs before objectExists, so catalog objects are
                    // refused without running a query.
                    if (isInternalAnnotationTarget(resolvedAnnotation)) {
                        addRejected(
                                rejectedByReason,
                                resolvedAnnotation,
                                McpMessages.getString("ANNOTATION_GENERATE_INTERNAL_OBJECT")
                        );
                        rejectedCount++;
                        continue;
                    }

                    // Only TABLE and TABLE COLUMN targets are looked up; every other type counts
                    // as existing here, and a failure would surface later from the set query.
                    if (!objectExists(conn, resolvedAnnotation)) {
                        addRejected(
                                rejectedByReason,
                                resolvedAnnotation,
                                McpMessages.getString("ANNOTATION_GENERATE_OBJECT_NOT_FOUND")
                        );
                        rejectedCount++;
                        continue;
                    }

                    accepted.add(resolvedAnnotation);
                }

                // Each annotation is persisted on its own; a failed one is recorded as rejected
                // and the loop goes on, so earlier writes in the same call are not undone by this
                // code.
                if ("PERSIST".equals(executionMode)) {
                    int persistedCount = 0;
                    List<String> persistedObjects = new ArrayList<>();
                    List<String> createdObjects = new ArrayList<>();
                    List<String> replacedObjects = new ArrayList<>();
                    for (AnnotationResult annotation : accepted) {
                        try {
                            // Normal path: the set query succeeds and the target counts as
                            // created. Under CREATE this is the only attempt.
                            persistAnnotation(
                                    conn,
                                    annotation.label(),
                                    annotation.value(),
                                    resolveIdentifierType(annotation.type()),
                                    annotation.name()
                            );
                            persistedCount++;
                            String objectName = objectName(annotation);
                            persistedObjects.add(objectName);
                            createdObjects.add(objectName);
                        } catch (SQLException e) {
                            // Under UPSERT, a set that fails because the label already exists
                            // falls through to an edit; under CREATE the same error is reported as
                            // an existing-description rejection.
                            if (UPSERT_OPERATION.equals(operation) && isAnnotationAlreadyExistsError(e)) {
                                // Reached only under UPSERT when the set failed with an
                                // "annotation already exists" message, so the label is updated in
                                // place instead.
                                String objectName = objectName(annotation);
                                // EDIT is the annotation analogue of UPSERT: if the label already exists, update it instead of
                                // rejecting the persist operation.
                                try {
                                    // A successful edit counts toward persisted_count and is
                                    // listed under replaced_objects, not created_objects.
                                    editAnnotation(
                                            conn,
                                            annotation.label(),
                                            annotation.value(),
                                            resolveIdentifierType(annotation.type()),
                                            annotation.name()
                                    );
                                    persistedCount++;
                                    persistedObjects.add(objectName);
                                    replacedObjects.add(objectName);
                                    continue;
                                } catch (SQLException editError) {
                                    // If the edit reports that the annotation does not exist, for
                                    // example because it was removed between the two calls, one
                                    // more set is tried before giving up.
                                    if (isAnnotationDoesNotExistError(editError)) {
                                        try {
                                            // This retry is the last attempt, and if it fails its
                                            // own error message becomes the rejection reason.
                                            persistAnnotation(
                                                    conn,
                                                    annotation.label(),
                                                    annotation.value(),
                                                    resolveIdentifierType(annotation.type()),
                                                    annotation.name()
                                            );
                                            persistedCount++;
                                            persistedObjects.add(objectName);
                                            createdObjects.add(objectName);
                                            continue;
                                        } catch (SQLException retrySetError) {
                                            addRejected(
                                                    rejectedByReason,
                                                    annotation,
                                                    McpMessages.format(
                                                            "ANNOTATION_GENERATE_PERSIST_FAILED",
                                                            retrySetError.getLocalizedMessage()
                                                    )
                                            );
                                            rejectedCount++;
                                            continue;
                                        }
                                    }

                                    // Any other edit failure is recorded with the edit's error
                                    // message, not the original set error.
                                    addRejected(
                                            rejectedByReason,
                                            annotation,
                                            McpMessages.format(
                                                    "ANNOTATION_GENERATE_PERSIST_FAILED",
                                                    editError.getLocalizedMessage()
                                            )
                                    );
                                    rejectedCount++;
                                    continue;
                                }
                            }

                            // Under CREATE an existing annotation is kept as it is and reported
                            // with the description-exists reason. Any other SQL error, in either
                            // operation, is reported with the driver's message.
                            addRejected(
                                    rejectedByReason,
                                    annotation,
                                    isAnnotationAlreadyExistsError(e)
                                            ? McpMessages.getString("ANNOTATION_GENERATE_DESCRIPTION_EXISTS_DB")
                                            : McpMessages.format("ANNOTATION_GENERATE_PERSIST_FAILED", e.getLocalizedMessage())
                            );
                            rejectedCount++;
                        }
                    }

                    // In PERSIST mode the accepted list passed to the summary holds the persisted
                    // names, so accepted_count equals persisted_count. rejectedCount covers both
                    // validation and persist rejections.
                    Map<String, Object> summary = buildSummary(
                            operation,
                            providedAnnotations.size(),
                            persistedObjects,
                            rejectedCount,
                            rejectedByReason
                    );
                    // Example: three annotations, one internal target, one new label and one
                    // existing label under UPSERT. That gives rejected_count 1, persisted_count 2,
                    // created_count 1 and replaced_count 1.
                    summary.put("persisted_count", persistedCount);
                    summary.put("created_count", createdObjects.size());
                    summary.put("created_objects", createdObjects);
                    summary.put("replaced_count", replacedObjects.size());
                    summary.put("replaced_objects", replacedObjects);
                    contents.add(new McpSchema.TextContent(JSON_MAPPER.writeValueAsString(summary)));
                } else {
                    // PREVIEW lists the names of every target that passed validation and writes
                    // nothing.
                    Map<String, Object> summary = buildSummary(
                            operation,
                            providedAnnotations.size(),
                            toObjectNames(accepted),
                            rejectedCount,
                            rejectedByReason
                    );
                    contents.add(new McpSchema.TextContent(JSON_MAPPER.writeValueAsString(summary)));
                }

                // A successful result carries the single JSON summary text and is not flagged as
                // an error.
                return new McpSchema.CallToolResult(contents, false, null, null);
            } catch (IOException | SQLException | AuditTableException | IllegalArgumentException e) {
                // Parsing, SQL, audit-log and target-resolution failures all become a JSON error
                // payload carrying the exception's localized message.
                return buildErrorResult(e.getLocalizedMessage());
            }
        });
    }

    /**
     * Accepts the argument either as an already decoded list of maps or as JSON array text, and
     * returns an empty list for null or blank input.
     */
    private static List<AnnotationResult> parseAnnotations(Object raw) throws IOException {
        if (raw == null) {
            return Collections.emptyList();
        }
        // A decoded list is converted entry by entry. Null entries are skipped, so
        // total_annotations counts only the non-null ones.
        if (raw instanceof List<?> list) {
            // Map the list entries to internal DTO for validation and processing.
            List<AnnotationResult> parsed = new ArrayList<>();
            // A non-object entry makes convertValue throw IllegalArgumentException, which the
            // handler reports as an error.
            for (Object entry : list) {
                if (entry == null) {
                    continue;
                }
                parsed.add(JSON_MAPPER.convertValue(entry, AnnotationResult.class));
            }
            return parsed;
        }

        // Any other object is taken as its string form. JSON text that is not an array fails in
        // readValue with an IOException.
        String json = raw.toString().trim();
        if (json.isEmpty()) {
            return Collections.emptyList();
        }

        // Unlike the list path, null array elements stay in the result and trigger the
        // missing-fields error in the handler.
        AnnotationResult[] parsed = JSON_MAPPER.readValue(json.getBytes(StandardCharsets.UTF_8), AnnotationResult[].class);
        return Arrays.asList(parsed);
    }

    /**
     * Upper-cases and trims the client's type into the identifier type passed to the database
     * calls. Example: " column " becomes "TABLE COLUMN", "view" becomes "VIEW", and a null type
     * falls back to "TABLE".
     */
    private static String resolveIdentifierType(String type) {
        if (type == null) {
            return "TABLE";
        }
        String normalized = type.trim().toUpperCase(Locale.ROOT);
        // COLUMN is the only alias mapped; every other value passes through once normalized.
        if ("COLUMN".equals(normalized)) {
            return "TABLE COLUMN";
        }
        return normalized;
    }

    /**
     * Returns a copy with the name the database calls need, or the same instance when the name is
     * already acceptable.
     */
    private static AnnotationResult resolveAnnotationTarget(Connection conn, AnnotationResult annotation) throws SQLException {
        String identifierType = resolveIdentifierType(annotation.type());
        String identifierName = annotation.name();

        // DATABASE targets carry no name, so a supplied one is refused, and a blank one is cleared
        // to null.
        if ("DATABASE".equals(identifierType)) {
            if (!isBlank(identifierName)) {
                throw new IllegalArgumentException(
                        McpMessages.getString("ANNOTATION_GENERATE_DATABASE_NAME_NOT_ALLOWED")
                );
            }
            return annotation.withName(null);
        }

        // SCHEMA defaults to the connection's current schema when no name is given. Example: a
        // blank name while connected as HR resolves to "HR".
        if ("SCHEMA".equals(identifierType)) {
            return annotation.withName(isBlank(identifierName) ? conn.getSchema() : identifierName);
        }

        // Every other type needs a name, and the error message includes the normalized type.
        if (isBlank(identifierName)) {
            throw new IllegalArgumentException(
                    McpMessages.format("ANNOTATION_GENERATE_NAME_REQUIRED", identifierType)
            );
        }
        return annotation;
    }

    /**
     * Counts matching rows with catalog queries loaded by key for this connection, and treats a
     * count above zero as existing.
     */
    private static boolean objectExists(Connection conn, AnnotationResult annotation) throws SQLException {
        String normalizedType = resolveIdentifierType(annotation.type());
        String name = annotation.name();

        // The table name is trimmed and upper-cased before binding, so "emp" is looked up as EMP.
        if ("TABLE".equals(normalizedType)) {
            String tableName = name == null ? null : name.trim().toUpperCase(Locale.ROOT);
            if (isBlank(tableName)) {
                return false;
            }
            try (PreparedStatement ps = conn.prepareStatement(
                    QueryUtils.getXMLQueries().getQuery("mcp.annotation.generate.table-exists", conn).getSql())) {
                ps.setString(1, tableName);
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    return rs.getInt(1) > 0;
                }
            }
        }

        // A column name must split into table and column parts, and an unsplittable name counts as
        // not found, not as an error.
        if ("TABLE COLUMN".equals(normalizedType)) {
            String[] parts = splitColumnName(name);
            if (parts == null) {
                return false;
            }
            try (PreparedStatement ps = conn.prepareStatement(
                    QueryUtils.getXMLQueries().getQuery("mcp.annotation.generate.column-exists", conn).getSql())) {
                ps.setString(1, parts[0]);
                ps.setString(2, parts[1]);
                try (ResultSet rs = ps.executeQuery()) {
                    rs.next();
                    return rs.getInt(1) > 0;
                }
            }
        }

        // Types other than TABLE and TABLE COLUMN are not checked here.
        return true;
    }

    /**
     * DATABASE targets resolve to a null name and so are never treated as internal.
     */
    private static boolean isInternalAnnotationTarget(AnnotationResult annotation) {
        if (annotation == null || annotation.name() == null) {
            return false;
        }
        String normalizedType = resolveIdentifierType(annotation.type());
        String name = annotation.name().trim().toUpperCase(Locale.ROOT);
        // For columns only the table part is compared. Example: "metadata_annotations.label"
        // resolves to METADATA_ANNOTATIONS and is rejected.
        if ("TABLE COLUMN".equals(normalizedType)) {
            String[] parts = splitColumnName(name);
            if (parts != null) {
                name = parts[0];
            }
        }
        // Exact, case-insensitive match on the whole name, done through upper-casing both sides.
        return INTERNAL_OBJECTS.contains(name);
    }

    /**
     * Splits at the last dot and returns upper-cased table and column parts, or null when either
     * part would be empty.
     */
    private static String[] splitColumnName(String name) {
        if (name == null) {
            return null;
        }
        String trimmed = name.trim();
        int dotIndex = trimmed.lastIndexOf('.');
        // Example: ".sal" has a dot at index 0 and "emp." ends with a dot, so both return null.
        if (dotIndex <= 0 || dotIndex == trimmed.length() - 1) {
            return null;
        }
        // Everything before the last dot is the table part. Example: "hr.emp.salary" gives
        // {"HR.EMP", "SALARY"}.
        String tableName = trimmed.substring(0, dotIndex).trim().toUpperCase(Locale.ROOT);
        String columnName = trimmed.substring(dotIndex + 1).trim().toUpperCase(Locale.ROOT);
        if (tableName.isEmpty() || columnName.isEmpty()) {
            return null;
        }
        return new String[] {tableName, columnName};
    }

    /**
     * Runs the set query with binds label, value, identifier type, identifier name. A null name is
     * bound for DATABASE targets.
     */
    private static void persistAnnotation(
            Connection conn,
            String label,
            String value,
            String identifierType,
            String identifierName
    ) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                QueryUtils.getXMLQueries().getQuery("mcp.annotation.generate.set", conn).getSql())) {
            ps.setString(1, label);
            ps.setString(2, value);
            ps.setString(3, identifierType);
            ps.setString(4, identifierName);
            ps.execute();
        }
    }

    /**
     * Same four binds as persistAnnotation but runs the edit query, which the handler only calls
     * after a set reported that the label already exists.
     */
    private static void editAnnotation(
            Connection conn,
            String label,
            String value,
            String identifierType,
            String identifierName
    ) throws SQLException {
        try (PreparedStatement ps = conn.prepareStatement(
                QueryUtils.getXMLQueries().getQuery("mcp.annotation.generate.edit", conn).getSql())) {
            ps.setString(1, label);
            ps.setString(2, value);
            ps.setString(3, identifierType);
            ps.setString(4, identifierName);
            ps.execute();
        }
    }

    /**
     * Builds the shared part of the response in insertion order; PERSIST mode adds its own count
     * and list keys afterwards.
     */
    private static Map<String, Object> buildSummary(
            String operation,
            int totalAnnotations,
            List<String> acceptedObjects,
            int rejectedCount,
            Map<String, List<String>> rejectedByReason
    ) {
        Map<String, Object> summary = new LinkedHashMap<>();
        summary.put("operation", operation);
        summary.put("total_annotations", totalAnnotations);
        // The accepted count is derived from the list passed in, so it always matches
        // accepted_objects.
        summary.put("accepted_count", acceptedObjects.size());
        summary.put("accepted_objects", acceptedObjects);
        summary.put("rejected_count", rejectedCount);
        summary.put("rejected_by_reason", rejectedByReason);
        return summary;
    }

    /**
     * Groups rejected object names under their reason message. A repeated target is listed again,
     * not de-duplicated.
     */
    private static void addRejected(
            Map<String, List<String>> rejectedByReason,
            AnnotationResult annotation,
            String reason
    ) {
        String normalized = annotation == null ? "" : objectName(annotation);
        // computeIfAbsent creates the list the first time a reason appears; later rejections with
        // the identical message text join that list.
        rejectedByReason.computeIfAbsent(reason, key -> new ArrayList<>()).add(normalized);
    }

    /**
     * Maps validated annotations to display names for the PREVIEW summary, skipping null entries.
     */
    private static List<String> toObjectNames(List<AnnotationResult> annotations) {
        List<String> names = new ArrayList<>();
        if (annotations == null) {
            return names;
        }
        for (AnnotationResult annotation : annotations) {
            if (annotation == null) {
                continue;
            }
            names.add(objectName(annotation));
        }
        return names;
    }

    /**
     * The display name is the trimmed name as given, not upper-cased, or the normalized type when
     * there is no name, so a DATABASE target shows as "DATABASE".
     */
    private static String objectName(AnnotationResult annotation) {
        return annotation.name() == null ? resolveIdentifierType(annotation.type()) : annotation.name().trim();
    }

    /**
     * Error payloads are JSON of the form {"error": message}. If serialization fails, a formatted
     * plain message is used instead.
     */
    private static McpSchema.CallToolResult buildErrorResult(String message) {
        String formatted;
        try {
            formatted = JSON_MAPPER.writeValueAsString(Map.of("error", message));
        } catch (IOException e) {
            // Fallback text from the message bundle, so a caller still gets the message and the
            // error flag.
            formatted = McpMessages.format("MCP_ERROR", message);
        }
        return McpSchema.CallToolResult.builder()
                .content(Collections.singletonList(new McpSchema.TextContent(formatted)))
                .isError(true)
                .build();
    }

    /**
     * Whitespace-only strings count as blank, so a value of "  " fails the missing-fields check.
     */
    private static boolean isBlank(String value) {
        return value == null || value.trim().isEmpty();
    }

    /**
     * Driver errors are classified by message text, since this code checks no error code.
     */
    private static boolean isAnnotationAlreadyExistsError(SQLException error) {
        return hasAnnotationErrorMessage(error, "annotation already exists");
    }

    private static boolean isAnnotationDoesNotExistError(SQLException error) {
        return hasAnnotationErrorMessage(error, "annotation does not exist");
    }

    /**
     * Case-insensitive substring test on the exception's own message, and false for a null error
     * or null message.
     */
    private static boolean hasAnnotationErrorMessage(SQLException error, String expectedMessage) {
        if (error == null) {
            return false;
        }
        String message = error.getMessage();
        // Example: "ORA-...: Annotation Already Exists" lowercases and matches "annotation already
        // exists".
        return message != null && message.toLowerCase(Locale.ROOT).contains(expectedMessage);
    }

    /**
     * Client-facing shape of one annotation, bound to snake_case JSON keys. Copies are made with
     * the with methods instead of changing fields.
     */
    private record AnnotationResult(
            @JsonProperty("type") String type,
            @JsonProperty("name") String name,
            @JsonProperty("label") String label,
            @JsonProperty("value") String value,
            @JsonProperty("confidence_label") String confidenceLabel,
            @JsonProperty("rejection_reason") String rejectionReason
    ) {
        /**
         * Returns a copy with only the rejection reason replaced, leaving every other component as
         * it was.
         */
        private AnnotationResult withRejectionReason(String reason) {
            return new AnnotationResult(type, name, label, value, confidenceLabel, reason);
        }

        /**
         * Used by target resolution to clear a DATABASE name or fill in the schema name.
         */
        private AnnotationResult withName(String newName) {
            return new AnnotationResult(type, newName, label, value, confidenceLabel, rejectionReason);
        }
    }
}
