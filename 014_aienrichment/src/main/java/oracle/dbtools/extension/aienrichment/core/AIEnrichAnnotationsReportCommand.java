/*
 * Loads annotation report data over one connection, renders it as a Markdown document grouped by
 * table and then by column, and writes it to a new file. writeReport runs the steps in a fixed
 * order: load, render, write, then confirm. Any IO, SQL or runtime failure stops the chain and is
 * printed on the script runner context instead of being thrown. renderMarkdown depends only on the
 * data object, so it needs no database. writeMarkdown will not overwrite an existing file and
 * creates missing parent directories before writing.
 */
package oracle.dbtools.extension.aienrichment.core;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.extension.aienrichment.AIEnrichmentExtensionMessages;
import oracle.dbtools.extension.aienrichment.helpers.AnnotationMetadataRepository;
import oracle.dbtools.extension.aienrichment.helpers.report.AnnotationReportData;
import oracle.dbtools.extension.aienrichment.helpers.report.AnnotationReportRow;
import oracle.dbtools.extension.aienrichment.util.AIEnrichmentConfig;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

public final class AIEnrichAnnotationsReportCommand {

  private AIEnrichAnnotationsReportCommand() {}

  public static void writeReport(final Connection conn,
                                 final ScriptRunnerContext ctx,
                                 final String outputFileName) {
    try {
      final AnnotationReportData data = AnnotationMetadataRepository.loadReportData(conn);
      final String markdown = renderMarkdown(data);
      writeMarkdown(Paths.get(outputFileName), markdown);
      ctx.writeln(AIEnrichmentExtensionMessages.format("ANNOTATION_REPORT_WRITTEN", outputFileName));
    } catch (IOException | SQLException | RuntimeException e) {
      // The exception message is preferred; when it is null, toString still supplies the exception
      // class name, so the printed error is never just "null".
      ctx.writeln(AIEnrichmentExtensionMessages.format(
          "ANNOTATION_REPORT_ERROR",
          e.getMessage() == null ? e.toString() : e.getMessage()));
      AIEnrichmentConfig.debugException(ctx, e);
    }
  }

  static String renderMarkdown(final AnnotationReportData data) {
    // Rows are split by column name. A null or blank column name marks a table-level annotation
    // keyed by the table name. Any other row is keyed "TABLE.COLUMN", so table EMP and column SAL
    // give "EMP.SAL". LinkedHashMap keeps each group in the order the rows arrived.
    final Map<String, List<AnnotationReportRow>> tableAnnotations = new LinkedHashMap<>();
    final Map<String, List<AnnotationReportRow>> columnAnnotations = new LinkedHashMap<>();
    for (AnnotationReportRow row : data.getAnnotations()) {
      if (row.getColumnName() == null || row.getColumnName().trim().isEmpty()) {
        tableAnnotations.computeIfAbsent(row.getTableName(), ignored -> new ArrayList<>()).add(row);
      } else {
        final String key = row.getTableName() + "." + row.getColumnName();
        columnAnnotations.computeIfAbsent(key, ignored -> new ArrayList<>()).add(row);
      }
    }

    final StringBuilder out = new StringBuilder();
    out.append("# Annotation Report\n\n");

    // Output order comes from getTableNames and getColumnsByTable, not from the annotation rows,
    // so a row whose table or column is absent from those lists is never printed.
    for (String tableName : data.getTableNames()) {
      out.append("## ").append(tableName).append("\n\n");
      out.append("### Table Annotations\n\n");
      appendAnnotations(out, tableAnnotations.get(tableName));

      out.append("### Columns\n\n");
      final List<String> columns = data.getColumnsByTable().get(tableName);
      // A table with no listed columns still gets "None" under its Columns heading, and the loop
      // moves on to the next table.
      if (columns == null || columns.isEmpty()) {
        out.append("None\n\n");
        continue;
      }
      for (String column : columns) {
        out.append("#### ").append(column).append("\n\n");
        appendAnnotations(out, columnAnnotations.get(tableName + "." + column));
      }
    }
    return out.toString();
  }

  private static void appendAnnotations(final StringBuilder out, final List<AnnotationReportRow> rows) {
    if (rows == null || rows.isEmpty()) {
      out.append("None\n\n");
      return;
    }
    for (AnnotationReportRow row : rows) {
      // A null annotation value prints as an empty string after the bold name, giving "- **NAME**:
      // ".
      out.append("- **").append(row.getAnnotationName()).append("**: ")
          .append(row.getAnnotationValue() == null ? "" : row.getAnnotationValue())
          .append("\n");
    }
    out.append('\n');
  }

  static void writeMarkdown(final Path output, final String markdown) throws IOException {
    // The existence check comes first because Files.write with default options would truncate and
    // replace an existing report.
    if (Files.exists(output)) {
      throw new IOException(AIEnrichmentExtensionMessages.format(
          "ANNOTATION_REPORT_EXISTS", output.toString()));
    }
    createParentDirectories(output);
    Files.write(output, markdown.getBytes(StandardCharsets.UTF_8));
  }

  private static void createParentDirectories(final Path output) throws IOException {
    // The path is made absolute and normalized first, so a bare name like "report.md" still has a
    // parent (the working directory); the parent is null only for a filesystem root.
    final Path parent = output.toAbsolutePath().normalize().getParent();
    if (parent != null) {
      Files.createDirectories(parent);
    }
  }
}
