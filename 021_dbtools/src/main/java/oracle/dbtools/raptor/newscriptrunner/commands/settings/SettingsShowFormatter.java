/*
 * Lays out settings rows as plain-text tables with left-aligned columns padded with spaces.
 * formatNamespaceRows and formatAllRows each turn their rows into string lists headed by column
 * titles and pass them to renderWithHeader. renderWithHeader sizes every column to its widest
 * cell, then writes the header, a dashed rule and the data rows, joined by newlines. NamespacedRow
 * pairs a row with its namespace name so the all-namespaces table can carry that extra column.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.settings;

import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

import oracle.dbtools.raptor.newscriptrunner.settings.capabilities.SettingsShowRow;

final class SettingsShowFormatter {
    private static final String NAMESPACE_HEADER = "namespace";
    private static final String SETTING_HEADER = "setting";
    private static final String VALUE_HEADER = "value";
    /**
     * Two spaces go between columns, and the dashed rule uses the same gap so each run of dashes
     * sits under its column.
     */
    private static final String COLUMN_SEPARATOR = "  ";

    private SettingsShowFormatter() {
    }

    /**
     * Formats the rows of a single namespace as a setting/value table.
     */
    static String formatNamespaceRows(List<SettingsShowRow> rows) {
        // Null or empty input yields an empty string, so no header is printed for a namespace
        // without rows; callers test isBlank before writing.
        if (rows == null || rows.isEmpty()) {
            return "";
        }
        List<List<String>> table = new ArrayList<>();
        table.add(List.of(SETTING_HEADER, VALUE_HEADER));
        rows.stream()
                .map(row -> List.of(row.setting(), row.value()))
                .forEach(table::add);
        return renderWithHeader(table);
    }

    /**
     * Formats rows of all namespaces as a namespace/setting/value table.
     */
    static String formatAllRows(List<NamespacedRow> rows) {
        if (rows == null || rows.isEmpty()) {
            return "";
        }
        List<List<String>> table = new ArrayList<>();
        table.add(List.of(NAMESPACE_HEADER, SETTING_HEADER, VALUE_HEADER));
        rows.stream()
                .map(row -> List.of(row.namespace(), row.setting(), row.value()))
                .forEach(table::add);
        return renderWithHeader(table);
    }

    /**
     * Renders the table; the first row is the header and is followed by a dashed separator line.
     */
    private static String renderWithHeader(List<List<String>> rows) {
        // The column count comes from the header, and each width is the longest cell in that
        // column, header included; e.g. header "setting" (7) and row "echo" (4) give width 7.
        int columnCount = rows.get(0).size();
        int[] widths = new int[columnCount];
        for (List<String> row : rows) {
            for (int i = 0; i < columnCount; i++) {
                widths[i] = Math.max(widths[i], row.get(i).length());
            }
        }

        StringBuilder rendered = new StringBuilder();
        // For ("setting","value") and ("echo","on") the output is "setting  value", then "-------
        // -----", then "echo     on", with no trailing newline.
        appendRow(rendered, rows.get(0), widths);
        appendLineSeparator(rendered);
        appendHeaderSeparator(rendered, widths);
        for (int i = 1; i < rows.size(); i++) {
            appendLineSeparator(rendered);
            appendRow(rendered, rows.get(i), widths);
        }
        return rendered.toString();
    }

    private static void appendHeaderSeparator(StringBuilder rendered, int[] widths) {
        for (int i = 0; i < widths.length; i++) {
            if (i > 0) {
                rendered.append(COLUMN_SEPARATOR);
            }
            rendered.append("-".repeat(widths[i]));
        }
    }

    private static void appendLineSeparator(StringBuilder rendered) {
        // A newline is added only when something is already written; the header row here is never
        // empty, so every call adds one.
        if (rendered.length() > 0) {
            rendered.append("\n");
        }
    }

    /**
     * Appends a row; every column but the last is padded to its width.
     */
    private static void appendRow(StringBuilder rendered, List<String> row, int[] widths) {
        for (int i = 0; i < row.size(); i++) {
            if (i > 0) {
                rendered.append(COLUMN_SEPARATOR);
            }
            String value = row.get(i);
            // The last column is left unpadded so lines carry no trailing spaces.
            if (i + 1 < row.size()) {
                rendered.append(padRight(value, widths[i]));
            } else {
                rendered.append(value);
            }
        }
    }

    private static String padRight(String value, int width) {
        // Values already at or beyond the width are returned unchanged, never cut.
        if (value.length() >= width) {
            return value;
        }
        StringBuilder padded = new StringBuilder(value);
        while (padded.length() < width) {
            padded.append(' ');
        }
        return padded.toString();
    }

    /**
     * A show row paired with the name of the namespace it belongs to.
     */
    static final class NamespacedRow {
        private final String namespace;
        private final SettingsShowRow row;

        NamespacedRow(String namespace, SettingsShowRow row) {
            // Both parts are checked at construction, so a missing namespace or row fails here
            // rather than while rendering.
            this.namespace = Objects.requireNonNull(namespace, "namespace");
            this.row = Objects.requireNonNull(row, "row");
        }

        private String namespace() {
            return namespace;
        }

        private String setting() {
            return row.setting();
        }

        private String value() {
            return row.value();
        }
    }

}
