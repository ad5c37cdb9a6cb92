package oracle.dbtools.extension.model.core.utils;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import oracle.dbtools.extension.model.core.config.ModelConfig;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Static helpers for OCI config path lookup and for printing a list-of-lists table to the current
 * script runner console.
 */
public class ModelUtils {

    public static String defaultOciConfigPath() {
        return Paths.get(System.getProperty("user.home"), ".oci", "config").normalize().toString();
    }

    /**
     * A null, empty or whitespace-only path falls back to ~/.oci/config; any other value is
     * returned unchanged, without normalizing or checking that it exists.
     */
    public static String resolveOciConfigPath(String candidatePath) {
        if (candidatePath == null || candidatePath.isBlank()) {
            return defaultOciConfigPath();
        }

        return candidatePath;
    }

    /**
     * Converte uma Lista de Listas de Strings em uma tabela formatada.
     * Cabeçalho em destaque, e colunas alinhadas com larguras ajustadas à largura do Terminal.
     *
     * @param table Lista de linhas. A primeira linha é vista como o cabeçalho. O numero de colunas deve ser igual para todas as linhas.
     */
    public static void printTable(List<List<String>> table) {

        // Nothing is printed when there is no header row, because the column count is taken from
        // the first row.
        if (table == null || table.isEmpty() || table.get(0) == null || table.get(0).isEmpty()) {
            return;
        }

        ScriptRunnerContext context = ModelConfig.getCurrentContext();
        int terminalWidth = context.getSQLPlusConsoleReader().getWidth();
        int columns = table.get(0).size();
        // Reserves room for the border characters and two padding spaces per column, then splits
        // the rest evenly. Example: width 80 with 4 columns gives (80 - 6 - 8) / 4 = 16. A very
        // narrow terminal is held to a width of at least one.
        int maxColumnWidth = Math.max(1, (terminalWidth - (columns + 2) - (columns * 2)) / columns);

        List<Integer> maxWidths = ModelUtils.longestValPerCol(table);

        // Each column adds its capped width plus three for the " | " prefix, so the separators
        // line up with the printed rows.
        int wholeWidth = maxWidths.stream()
                //                              | padding de cada lado
                .mapToInt(width ->  Math.min(width, maxColumnWidth) + 3)
                .sum();

        // The leading space and the "+" match the leading space that each " | " cell prefix puts
        // before the first border.
        String headerSeparator = " +" + "=".repeat(wholeWidth - 1) + "+";
        String rowSeparator = " +" + "-".repeat(wholeWidth - 1) + "+";

        context.writeln(headerSeparator);

        for (int rowIndex = 0; rowIndex < table.size(); rowIndex++) {
            List<String> row = table.get(rowIndex);
            printRow(row, maxWidths, maxColumnWidth);
            // Only the first row is treated as the header and gets the "=" separator under it;
            // every later row is followed by "-".
            if (rowIndex == 0) {
                context.writeln(headerSeparator);
            } else {
                context.writeln(rowSeparator);
            }
        }
    }

    /**
     * Prints one logical row, wrapping each cell onto several physical lines. Every column is
     * padded to the same number of lines as the tallest cell, so the borders stay aligned. Cells
     * are indexed against maxWidths, so a row longer than the header fails.
     */
    private static void printRow(List<String> row, List<Integer> maxWidths, int maxColumnWidth) {
        int maxLines = 1;
        List<List<String>> splitRows = new ArrayList<>();
        for (int i = 0; i < row.size(); i++) {
            String col = row.get(i);
            List<String> splitCol = splitCell(col, Math.min(maxWidths.get(i), maxColumnWidth));
            maxLines = Math.max(maxLines, splitCol.size());
            splitRows.add(splitCol);
        }
        for (int line = 0; line < maxLines; line++) {
            ScriptRunnerContext context = ModelConfig.getCurrentContext();
            for (int i = 0; i < row.size(); i++) {
                List<String> splitCol = splitRows.get(i);
                String cellLine = line < splitCol.size() ? splitCol.get(line) : "";
                context.write(" | " + padRight(cellLine, Math.min(maxWidths.get(i), maxColumnWidth)));
            }
            context.writeln(" |");
        }
    }

    /**
     * A single trailing newline is dropped first, so that it does not add an empty line. Embedded
     * line breaks then start new lines, and each piece is cut into chunks of at most width
     * characters. An empty piece produces no line at all.
     */
    private static List<String> splitCell(String cell, int width) {
        if (cell == null) cell = "";
        List<String> lines = new ArrayList<>();
        String trimmedCell = cell.endsWith("\n") ? cell.substring(0, cell.length() - 1) : cell;

        String[] brokeLines = trimmedCell.split("\\R");
        for (String s : brokeLines) {
            // Example: 35 characters at width 16 gives ceil(2.19) = 3 chunks of 16, 16 and 3
            // characters.
            int numLines = (int) Math.ceil((double) s.length() / width);
            for (int j = 0; j < numLines; j++) {
                int start = j * width;
                int end = Math.min(start + width, s.length());
                lines.add(s.substring(start, end));
            }
        }
        return lines;
    }

    /**
     * Calcula a largura máxima (número de `char`s) para qualquer célula em cada coluna.
     *
     * @param table A tabela completa (incluindo o cabeçalho).
     * @return Uma lista de inteiros, onde cada posição 'i' contém o comprimento da string
     * mais longa na coluna 'i'.
     */
    public static List<Integer> longestValPerCol(List<List<String>> table) {
        if (table == null || table.isEmpty()) {
            return Collections.emptyList();
        }

        // The column count comes from the header, so a later row with more cells throws, while
        // null or empty rows are skipped. Null cells count as zero length.
        int columnCount = table.get(0).size();
        List<Integer> maxWidths = new ArrayList<>(Collections.nCopies(columnCount, 0));

        for (List<String> row : table) {
            if (row == null || row.isEmpty()) continue;
            for (int j = 0; j < row.size(); j++) {
                String col = row.get(j);
                if (col == null) col = "";
                maxWidths.set(j, Math.max(maxWidths.get(j), col.length()));
            }
        }
        return maxWidths;
    }

    /**
     * Left-aligns s in a field of n characters. n must be positive, and longer strings are not
     * truncated.
     */
    private static String padRight(String s, int n) {
        return String.format("%-" + n + "s", s);
    }
}
