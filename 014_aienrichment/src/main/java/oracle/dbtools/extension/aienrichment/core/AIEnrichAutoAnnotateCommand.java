/*
 * Generates DESCRIPTION annotations with a chat model for tables and columns that lack one, then
 * stores the accepted results. The public entry point reads the chat model from the saved model
 * configuration and takes its options from the parsed command. The package-level overload then
 * runs the pipeline: choose tables, collect undescribed tables and columns as targets, render
 * schema details, build one prompt and send it, parse the reply, keep only annotations naming a
 * known target, and write each one. A failure before the write step ends the run with a message
 * and a summary counting one failure. SQL failures while writing are counted per annotation, and
 * the remaining annotations are still written.
 */
package oracle.dbtools.extension.aienrichment.core;

import dev.langchain4j.model.chat.ChatModel;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import oracle.dbtools.extension.aienrichment.api.API;
import oracle.dbtools.extension.aienrichment.command.EnrichOptionsEnum;
import oracle.dbtools.extension.aienrichment.exceptions.AIEnrichmentException;
import oracle.dbtools.extension.aienrichment.helpers.AnnotationMetadataRepository;
import oracle.dbtools.extension.aienrichment.helpers.autoannotate.AnnotationTarget;
import oracle.dbtools.extension.aienrichment.helpers.autoannotate.AutoAnnotatePromptBuilder;
import oracle.dbtools.extension.aienrichment.helpers.autoannotate.AutoAnnotateSummary;
import oracle.dbtools.extension.aienrichment.helpers.autoannotate.GeneratedAnnotation;
import oracle.dbtools.extension.aienrichment.helpers.autoannotate.GeneratedAnnotationParser;
import oracle.dbtools.extension.aienrichment.util.AIEnrichmentConfig;
import oracle.dbtools.rag.core.ModelFactory;
import oracle.dbtools.rag.core.config.ModelConfigFile;
import oracle.dbtools.rag.core.config.ModelsConfigManager;
import oracle.dbtools.rag.exceptions.ModelConfigPersistenceException;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.commands.schemainfo.SchemaInfoFormat;
import oracle.dbtools.raptor.newscriptrunner.commands.schemainfo.SchemaInfoLevel;
import oracle.dbtools.raptor.newscriptrunner.commands.schemainfo.SchemaInfoRequest;
import oracle.dbtools.raptor.newscriptrunner.commands.schemainfo.SchemaInfoService;
import oracle.dbtools.raptor.newscriptrunner.util.parser.ParsedCommand;

public final class AIEnrichAutoAnnotateCommand {
  /**
   * Largest number of tables a single % pattern in the list may match; one more aborts the whole
   * run before any prompt is built or sent.
   */
  private static final int BROAD_PATTERN_ABORT_THRESHOLD = 30;

  private AIEnrichAutoAnnotateCommand() {}

  public static void autoAnnotateDescriptions(final Connection conn,
                                              final ScriptRunnerContext ctx,
                                              final ParsedCommand parsedCommand) throws SQLException {
    try {
      final ModelConfigFile cfg = ModelsConfigManager.loadConfig();
      final ChatModel model =
          ModelFactory.createOciChatModelInstance(cfg.getChatModel());
      // A null model means no chat model could be created from the configuration, so the run stops
      // before any database work.
      if (model == null) {
        AIEnrichmentConfig.writeMessage(ctx, "AUTO_ANNOTATE_MODEL_NOT_CONFIGURED");
        return;
      }
      autoAnnotateDescriptions(
          conn,
          ctx,
          (String) parsedCommand.getOptionValue(EnrichOptionsEnum.PROMPT),
          (String) parsedCommand.getOptionValue(EnrichOptionsEnum.PROMPT_FILE),
          (String) parsedCommand.getOptionValue(EnrichOptionsEnum.REFERENCES),
          (String) parsedCommand.getOptionValue(EnrichOptionsEnum.LIST),
          (String) parsedCommand.getOptionValue(EnrichOptionsEnum.IGNORE_LIST),
          (Integer) parsedCommand.getOptionValue(EnrichOptionsEnum.LIMIT),
          model);
    } catch (ModelConfigPersistenceException e) {
      // Configuration load failures get their own message key but are printed and debug-logged the
      // same way as pipeline errors; this entry point returns no summary.
      final AIEnrichmentException failure = AIEnrichmentException.wrap(e, "AUTO_ANNOTATE_CONFIG_LOAD_ERROR");
      AIEnrichmentConfig.writeMessage(ctx, "AUTO_ANNOTATE_ERROR", failure.getMessage());
      AIEnrichmentConfig.debugException(ctx, failure);
    }
  }

  static AutoAnnotateSummary autoAnnotateDescriptions(final Connection conn,
                                                      final ScriptRunnerContext ctx,
                                                      final String promptText,
                                                      final String promptFileName,
                                                      final String referencesFileName,
                                                      final String listValue,
                                                      final String ignoreListValue,
                                                      final Integer limit,
                                                      final ChatModel model) throws SQLException {
    try {
      final List<String> tables;
      final List<AnnotationTarget> targets;
      // Only SQL errors from table selection and target resolution are wrapped with the
      // metadata-read key; later SQL errors, such as from schema rendering, reach the generic
      // handler below.
      try {
        tables = selectTables(conn, listValue, ignoreListValue);
        targets = resolveTargets(conn, tables);
      } catch (SQLException e) {
        throw AIEnrichmentException.wrap(e, "AUTO_ANNOTATE_METADATA_READ_ERROR");
      }
      // With nothing left to describe, the model is never called and the summary reports all
      // zeros.
      if (targets.isEmpty()) {
        AIEnrichmentConfig.writeMessage(ctx, "AUTO_ANNOTATE_NOTHING_TO_ANNOTATE");
        return new AutoAnnotateSummary(0, 0, 0, 0, 0, Collections.emptyList(), Collections.emptyList());
      }
      // Schema details cover every selected table, including tables whose own description already
      // exists but whose columns are targets.
      final String schemaInformation = renderSchemaInformation(conn, ctx, tables);
      final String builtPrompt = AutoAnnotatePromptBuilder.buildPrompt(
          targets,
          schemaInformation,
          promptText,
          promptFileName,
          referencesFileName,
          limit);

      AIEnrichmentConfig.verboseMessage(
          ctx,
          "AUTO_ANNOTATE_VERBOSE_TARGETS",
          tables.size(),
          targets.size());
      AIEnrichmentConfig.debugMessage(
          ctx,
          "AUTO_ANNOTATE_DEBUG_PROMPT_SIZE",
          builtPrompt.length());

      // All targets go to the model in one request, so the prompt grows with the number of targets
      // and the size of the schema text.
      final String response = model.chat(builtPrompt);
      final List<GeneratedAnnotation> generated = GeneratedAnnotationParser.parse(response);
      final List<GeneratedAnnotation> valid = validateGeneratedAnnotations(generated, targets);
      // Skipped is targets minus accepted annotations: 10 targets with 7 accepted annotations
      // gives 3 skipped.
      final AutoAnnotateSummary summary = persistAnnotations(
          conn,
          valid,
          targets.size() - valid.size());
      writeSummary(ctx, summary);
      return summary;
    } catch (AIEnrichmentException e) {
      AIEnrichmentConfig.writeMessage(ctx, "AUTO_ANNOTATE_ERROR", e.getMessage());
      AIEnrichmentConfig.debugException(ctx, e);
      // A failed run reports no work and a failed count of 1, with the error message as the only
      // error.
      return new AutoAnnotateSummary(
          0, 0, 0, 0, 1, Collections.<String>emptyList(), Collections.singletonList(e.getMessage()));
    } catch (Exception e) {
      final AIEnrichmentException failure = AIEnrichmentException.wrap(e, "AUTO_ANNOTATE_UNEXPECTED_ERROR");
      AIEnrichmentConfig.writeMessage(ctx, "AUTO_ANNOTATE_ERROR", failure.getMessage());
      AIEnrichmentConfig.debugException(ctx, failure);
      return new AutoAnnotateSummary(
          0, 0, 0, 0, 1, Collections.<String>emptyList(), Collections.singletonList(failure.getMessage()));
    }
  }

  /**
   * With a list, each entry is resolved either as a % pattern through a LIKE query or as an exact
   * name that must exist; without one, the repository's top tables are used. The ignore list is
   * applied last, so it also removes tables that were named explicitly.
   */
  static List<String> selectTables(final Connection conn,
                                   final String listValue,
                                   final String ignoreListValue)
      throws SQLException, AIEnrichmentException {
    final List<String> selected;
    if (hasValue(listValue)) {
      selected = resolveListEntries(conn, parseCommaSeparated(listValue));
    } else {
      selected = trimList(AnnotationMetadataRepository.listTopTables(conn));
    }
    return applyIgnoreList(selected, parseCommaSeparated(ignoreListValue));
  }

  /**
   * Applies the same selection rules as selectTables to caller-supplied candidates, so no
   * connection is needed. List matches are used as given, without the existence checks, pattern
   * queries or breadth limit.
   */
  static List<String> selectTablesFromCandidates(final String listValue,
                                                 final String ignoreListValue,
                                                 final List<String> topTables,
                                                 final List<String> listMatches)
      throws AIEnrichmentException {
    final List<String> selected;
    if (hasValue(listValue)) {
      selected = trimList(listMatches);
    } else {
      selected = trimList(topTables);
    }
    return applyIgnoreList(selected, parseCommaSeparated(ignoreListValue));
  }

  /**
   * A table becomes a target when it has no description. Each column missing from the described
   * set becomes a target independently of its table. A table's own target is added before its
   * columns.
   */
  static List<AnnotationTarget> resolveTargets(final Connection conn, final List<String> tables)
      throws SQLException {
    final List<AnnotationTarget> targets = new ArrayList<>();
    for (String table : tables) {
      if (!AnnotationMetadataRepository.tableHasDescription(conn, table)) {
        targets.add(AnnotationTarget.table(table));
      }
      final Set<String> describedColumns = AnnotationMetadataRepository.columnsWithDescription(conn, table);
      for (String column : AnnotationMetadataRepository.listColumns(conn, table)) {
        if (!describedColumns.contains(column)) {
          targets.add(AnnotationTarget.column(table, column));
        }
      }
    }
    return targets;
  }

  /**
   * The selected tables are requested at TABLE_DETAILS level as one comma-joined list, for example
   * ["EMP","DEPT"] becomes "EMP,DEPT".
   */
  static SchemaInfoRequest buildSchemaInfoRequest(final List<String> selectedTables) {
    return SchemaInfoRequest.builder()
        .level(SchemaInfoLevel.TABLE_DETAILS)
        .objectsList(String.join(",", trimList(selectedTables)))
        .format(SchemaInfoFormat.TABLE)
        .build();
  }

  private static String renderSchemaInformation(final Connection conn,
                                                final ScriptRunnerContext ctx,
                                                final List<String> selectedTables)
      throws SQLException, AIEnrichmentException {
    try {
      // The schema service reads its connection from the context, so the given connection is
      // installed only when the context has none; an existing one is kept.
      if (ctx.getCurrentConnection() == null) {
        ctx.setCurrentConnection(conn);
      }
      return new SchemaInfoService()
          .getSchemaInfo(ctx, buildSchemaInfoRequest(selectedTables))
          .toText();
    } catch (RuntimeException e) {
      throw AIEnrichmentException.wrap(e, "AUTO_ANNOTATE_SCHEMA_INFO_ERROR");
    }
  }

  /**
   * Targets are indexed by "type:name". Targets whose identifier name equals their name also get
   * an uppercased alias. A reply name is tried exactly first, then uppercased against the aliases,
   * so a column written as "emp.sal" can match a target named "EMP.SAL" that qualifies for an
   * alias.
   */
  static List<GeneratedAnnotation> validateGeneratedAnnotations(final List<GeneratedAnnotation> generated,
                                                                final Collection<AnnotationTarget> targets) {
    final Map<String, AnnotationTarget> allowed = new LinkedHashMap<>();
    final Map<String, AnnotationTarget> unquotedAliases = new LinkedHashMap<>();
    for (AnnotationTarget target : targets) {
      allowed.put(target.getType() + ":" + target.getName(), target);
      final String unquotedAlias = unquotedAlias(target);
      if (unquotedAlias != null) {
        unquotedAliases.put(target.getType() + ":" + unquotedAlias, target);
      }
    }
    final List<GeneratedAnnotation> valid = new ArrayList<>();
    for (GeneratedAnnotation annotation : generated) {
      final String type = normalizeType(annotation.getType());
      final String name = normalizeName(annotation.getName(), type);
      // Replies with an unknown type, a column name without a dot, or blank text are dropped here
      // and end up in the skipped count.
      if (type == null || name == null || isBlank(annotation.getGeneratedAnnotation())) {
        continue;
      }
      AnnotationTarget target = allowed.get(type + ":" + name);
      if (target == null) {
        target = unquotedAliases.get(type + ":" + name.toUpperCase(Locale.ROOT));
      }
      if (target != null) {
        // The stored annotation uses the target's name rather than the model's spelling, with the
        // text trimmed.
        valid.add(new GeneratedAnnotation(type, target.getName(), annotation.getGeneratedAnnotation().trim()));
      }
    }
    return valid;
  }

  /**
   * Each annotation is written on its own, so one SQLException is counted and described without
   * stopping the rest. Runtime exceptions are not caught here and end the run through the caller's
   * generic handler.
   */
  private static AutoAnnotateSummary persistAnnotations(final Connection conn,
                                                        final List<GeneratedAnnotation> annotations,
                                                        final int skippedCount) {
    int failed = 0;
    final List<GeneratedAnnotation> added = new ArrayList<>();
    final List<String> errors = new ArrayList<>();
    for (GeneratedAnnotation annotation : annotations) {
      try {
        persistAnnotation(conn, annotation);
        added.add(annotation);
      } catch (SQLException e) {
        failed++;
        errors.add(annotation.getName() + ": " + failureMessage(e));
      }
    }
    return summarizeAnnotations(added, skippedCount, failed, errors);
  }

  /**
   * Added equals the list size, split into table and column counts by type. For a column, the
   * affected table is the text before the last dot, so "EMP.SAL" counts under EMP. Each column
   * name must contain a dot, or substring throws.
   */
  static AutoAnnotateSummary summarizeAnnotations(final List<GeneratedAnnotation> annotations,
                                                  final int skippedCount,
                                                  final int failedCount,
                                                  final List<String> errors) {
    int added = 0;
    int tables = 0;
    int columns = 0;
    final Set<String> affectedTables = new LinkedHashSet<>();
    for (GeneratedAnnotation annotation : annotations) {
      added++;
      if ("TABLE".equals(annotation.getType())) {
        tables++;
        affectedTables.add(annotation.getName());
      } else {
        columns++;
        affectedTables.add(annotation.getName().substring(0, annotation.getName().lastIndexOf('.')));
      }
    }
    return new AutoAnnotateSummary(
        tables,
        columns,
        added,
        skippedCount,
        failedCount,
        new ArrayList<>(affectedTables),
        errors);
  }

  private static void persistAnnotation(final Connection conn, final GeneratedAnnotation annotation)
      throws SQLException {
    // Any type other than TABLE is written as a TABLE COLUMN annotation, under the identifier that
    // toIdentifierName rebuilds.
    final String identifierType = "TABLE".equals(annotation.getType()) ? "TABLE" : "TABLE COLUMN";
    API.setAnnotationValueNoMessage(
        conn,
        "DESCRIPTION",
        annotation.getGeneratedAnnotation(),
        identifierType,
        toIdentifierName(annotation));
  }

  private static void writeSummary(final ScriptRunnerContext ctx, final AutoAnnotateSummary summary) {
    // Affected tables are listed once each, in the order their first annotation was written.
    AIEnrichmentConfig.writeMessage(
        ctx,
        "AUTO_ANNOTATE_SUMMARY",
        summary.getAffectedTables().size(),
        String.join(", ", summary.getAffectedTables()));
    if (summary.getFailedCount() > 0) {
      AIEnrichmentConfig.writeMessage(ctx, "AUTO_ANNOTATE_FAILURE_SUMMARY", summary.getFailedCount());
    }
  }

  /**
   * Entries are resolved in order, and a duplicate keeps its first position. A pattern matching
   * more than the threshold, or a plain name that does not exist, aborts the whole selection by
   * throwing.
   */
  private static List<String> resolveListEntries(final Connection conn, final List<String> entries)
      throws SQLException, AIEnrichmentException {
    final List<String> selected = new ArrayList<>();
    for (String entry : entries) {
      if (isPattern(entry)) {
        final List<String> matches = AnnotationMetadataRepository.listTablesByLikeFilter(
            conn,
            toSqlLikePattern(entry));
        if (matches.size() > BROAD_PATTERN_ABORT_THRESHOLD) {
          throw AIEnrichmentException.message("AUTO_ANNOTATE_FILTER_TOO_BROAD", matches.size());
        }
        addAllUnique(selected, trimList(matches));
        continue;
      }
      if (!AnnotationMetadataRepository.tableExists(conn, entry)) {
        throw AIEnrichmentException.message("AUTO_ANNOTATE_TABLE_NOT_FOUND", entry);
      }
      addUnique(selected, entry);
    }
    return selected;
  }

  /**
   * An empty ignore list returns the selected list itself; otherwise a new filtered list is built.
   */
  private static List<String> applyIgnoreList(final List<String> selected, final List<String> ignoreList) {
    if (ignoreList.isEmpty()) {
      return selected;
    }
    final List<String> filtered = new ArrayList<>();
    for (String table : selected) {
      if (!isIgnored(table, ignoreList)) {
        filtered.add(table);
      }
    }
    return filtered;
  }

  /**
   * Plain ignore entries must equal the table name exactly; they are already normalized, so
   * unquoted entries are uppercase.
   */
  private static boolean isIgnored(final String table, final List<String> ignoreList) {
    for (String ignored : ignoreList) {
      if (isPattern(ignored)) {
        if (matchesCommandPattern(table, ignored)) {
          return true;
        }
      } else if (ignored.equals(table)) {
        return true;
      }
    }
    return false;
  }

  // Matches a table name against a pattern where '%' stands for any run of characters.
  private static boolean matchesCommandPattern(final String table, final String pattern) {
    final String[] parts = pattern.split("%", -1);
    int index = 0;
    for (int i = 0; i < parts.length; i++) {
      final String part = parts[i];
      if (part.isEmpty()) {
        continue;
      }
      final int match = table.indexOf(part, index);
      // The first fragment must start the name unless the pattern begins with %: "EMP%" matches
      // "EMPLOYEES" but not "XEMP".
      if (match < 0 || (i == 0 && !pattern.startsWith("%") && match != 0)) {
        return false;
      }
      index = match + part.length();
    }
    // indexOf only shows that the last fragment occurs somewhere, so without a trailing % the name
    // must also end with it: "%LOG" rejects "LOGTABLE" but accepts "APPLOG".
    final String last = parts[parts.length - 1];
    return pattern.endsWith("%") || last.isEmpty() || table.endsWith(last);
  }

  // Escapes backslashes and underscores so only '%' acts as a wildcard in the LIKE filter.
  private static String toSqlLikePattern(final String pattern) {
    // Example: MY_T% becomes MY\_T%.
    return pattern.replace("\\", "\\\\").replace("_", "\\_");
  }

  private static boolean isPattern(final String entry) {
    return entry.contains("%");
  }

  private static void addAllUnique(final List<String> selected, final List<String> values) {
    for (String value : values) {
      addUnique(selected, value);
    }
  }

  /**
   * Values are trimmed, blanks are dropped, and duplicates are detected by exact string
   * comparison.
   */
  private static void addUnique(final List<String> selected, final String value) {
    final String trimmed = trimToNull(value);
    if (trimmed != null && !selected.contains(trimmed)) {
      selected.add(trimmed);
    }
  }

  /**
   * A null or empty input yields an immutable empty list; otherwise a new list without blank
   * entries.
   */
  private static List<String> trimList(final List<String> values) {
    if (values == null || values.isEmpty()) {
      return Collections.emptyList();
    }
    final List<String> trimmedValues = new ArrayList<>();
    for (String value : values) {
      final String trimmed = trimToNull(value);
      if (trimmed != null) {
        trimmedValues.add(trimmed);
      }
    }
    return trimmedValues;
  }

  /**
   * Each comma-separated part must be non-blank: "emp,,dept" throws, but "emp," gives just EMP
   * because String.split drops trailing empty strings.
   */
  static List<String> parseCommaSeparated(final String value) throws AIEnrichmentException {
    final String trimmed = trimToNull(value);
    if (trimmed == null) {
      return Collections.emptyList();
    }
    final String[] parts = trimmed.split(",");
    final List<String> out = new ArrayList<>();
    for (String part : parts) {
      final String normalized = normalizeIdentifier(part);
      if (normalized == null) {
        throw AIEnrichmentException.message("AUTO_ANNOTATE_LIST_VALUE_EMPTY");
      }
      out.add(normalized);
    }
    return out;
  }

  /**
   * A double-quoted entry keeps its case with the quotes removed, so "\"MixedCase\"" stays
   * MixedCase; any other entry is uppercased, so emp becomes EMP. The length check keeps a lone
   * quote character from being stripped.
   */
  private static String normalizeIdentifier(final String value) {
    final String trimmed = trimToNull(value);
    if (trimmed == null) {
      return null;
    }
    if (trimmed.startsWith("\"") && trimmed.endsWith("\"") && trimmed.length() > 1) {
      return trimmed.substring(1, trimmed.length() - 1);
    }
    return trimmed.toUpperCase(Locale.ROOT);
  }

  /**
   * Accepts TABLE, COLUMN or TABLE COLUMN in any case with surrounding spaces; any other type
   * returns null and the reply entry is dropped.
   */
  private static String normalizeType(final String type) {
    if (type == null) {
      return null;
    }
    final String normalized = type.trim().toUpperCase(Locale.ROOT);
    if ("TABLE".equals(normalized)) {
      return "TABLE";
    }
    if ("COLUMN".equals(normalized) || "TABLE COLUMN".equals(normalized)) {
      return "COLUMN";
    }
    return null;
  }

  /**
   * Column names must contain a dot separating table from column; table names are only trimmed.
   */
  private static String normalizeName(final String name, final String type) {
    if (name == null || type == null) {
      return null;
    }
    final String normalized = name.trim();
    if ("COLUMN".equals(type) && !normalized.contains(".")) {
      return null;
    }
    return normalized;
  }

  /**
   * Only targets whose identifier name equals their name get an uppercased alias; the others can
   * be matched exactly only.
   */
  private static String unquotedAlias(final AnnotationTarget target) {
    return target.getIdentifierName().equals(target.getName()) ? target.getName().toUpperCase(Locale.ROOT) : null;
  }

  /**
   * The identifier is rebuilt through AnnotationTarget, so it is formed the same way as for
   * targets. Column names split at the last dot, and a name without a dot is passed through
   * unchanged.
   */
  private static String toIdentifierName(final GeneratedAnnotation annotation) {
    if ("TABLE".equals(annotation.getType())) {
      return AnnotationTarget.table(annotation.getName()).getIdentifierName();
    }
    final int dot = annotation.getName().lastIndexOf('.');
    if (dot < 0) {
      return annotation.getName();
    }
    return AnnotationTarget.column(
        annotation.getName().substring(0, dot),
        annotation.getName().substring(dot + 1)).getIdentifierName();
  }

  private static boolean hasValue(final String value) {
    return trimToNull(value) != null;
  }

  private static String trimToNull(final String value) {
    if (value == null) {
      return null;
    }
    final String trimmed = value.trim();
    return trimmed.isEmpty() ? null : trimmed;
  }

  private static boolean isBlank(final String value) {
    return value == null || value.trim().isEmpty();
  }

  /**
   * A null or blank message falls back to toString, so each error entry has some text after the
   * annotation name.
   */
  private static String failureMessage(final SQLException exception) {
    return exception.getMessage() == null || exception.getMessage().trim().isEmpty()
        ? exception.toString()
        : exception.getMessage();
  }
}
