/*
 * Lays out a table of string rows as fixed-width text lines. Widths are measured so that ANSI
 * escape sequences and invisible characters are not counted. format wraps every value in a Cell
 * split on newlines and sets each column's width to its widest visible line plus 3. formatRow then
 * emits one string per physical line of the tallest cell, padding number columns on the left and
 * the others on the right. Cells that hold escape sequences are split so that a style active at a
 * line break is closed on that line and reopened on the next.
 */
package oracle.dbtools.raptor.utils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

public class MultiLineTableFormatter {
    /**
     * Null or empty content gives zero lines and width 0, so the cell contributes only padding to
     * every output line of its row.
     */
    private static class Cell {
        private final String[] lines;
        private final int maxWidth;
        
        public Cell(String content) {
            if (content == null || content.isEmpty()) {
                this.lines = new String[0];
                this.maxWidth = 0;
            } else {
                // Only text with an escape-sequence start takes the ANSI-aware split; plain text
                // is split on "\n" and measured by String.length, which counts every character.
                if (content.indexOf("\033[") != -1 ) {// NOI18N
                    lines = splitLinesPreservingAnsiFormatting(content);
                    maxWidth = Arrays.stream(lines).mapToInt(MultiLineTableFormatter::getVisibleWidth).max().orElse(0);
                }
                else {
                    this.lines = content.split("\\n");
                    this.maxWidth = Arrays.stream(lines).mapToInt(String::length).max().orElse(0);
                }
            }
        }

        public int getHeight() {
            return lines.length;
        }
        
        public int getMaxWidth() {
            return maxWidth;
        }
        
        /**
         * A cell with fewer lines than its row yields pure padding for the missing lines; e.g.
         * "42" in a numeric column of width 8 gives six spaces then "42".
         */
        private String getformated(int idx, boolean isNumber, int columnWidth){
            String line = idx < lines.length ? lines[idx] : "";
            String padding = " ".repeat(columnWidth - getVisibleWidth(line));
            return isNumber ? padding + line : line + padding;
        }
        
        /**
         * Copies characters and escape sequences into the current line and remembers the last
         * non-reset sequence; at a newline it closes that sequence with "\033[m" and reopens it on
         * the next line, so "\033[31mred\nmore" becomes "\033[31mred\033[m" and "\033[31mmore".
         */
        private static String[] splitLinesPreservingAnsiFormatting(String txt) {
            if (txt.isEmpty()) {
                return new String[0];
            }
            List<String> lines = new ArrayList<>(16);
            final StringBuilder line = new StringBuilder(128);
            final StringBuilder activeSequence = new StringBuilder(16);
            
            char[] chars = txt.toCharArray();            
            int i = 0;
            while (i < chars.length) {
                char ch = chars[i];
                if (ch == '\033' && i + 1 < chars.length && chars[i + 1] == '[') {
                    int start = i;
                    i += 2;
                    // A sequence runs from ESC [ through the first letter; if the text ends before
                    // a letter, everything remaining is taken as the sequence.
                    while (i < chars.length && !Character.isLetter(chars[i])) {
                        i++;
                    }
                    if (i < chars.length) {
                        i++;
                    }                    
                    line.append(chars, start, i - start);
                    // A reset clears the active sequence; any other sequence replaces it, so only
                    // the most recent one is reopened after a line break.
                    if (isResetSequence(chars, start, i - start)) {
                        activeSequence.setLength(0);
                    } else {
                        activeSequence.setLength(0);
                        activeSequence.append(chars, start, i - start);
                    }
                } else if (ch == '\n') {
                    if (activeSequence.length() > 0) {
                        line.append("\033[m");
                    }
                    lines.add(line.toString());

                    line.setLength(0);
                    
                    if (activeSequence.length() > 0) {
                        line.append(activeSequence);
                    }
                    i++;
                } else {
                    line.append(ch);
                    i++;
                }
            }
            // An empty final line is dropped, so "a\n" gives one line; a reopened active sequence
            // alone still makes a final line.
            if (line.length() > 0) {
                lines.add(line.toString());
            }
            return lines.toArray(String[]::new);
        }
        
       
    }
    
    public static class FormatedTable {
        private final List<List<String>> formatedRows;
        private final int[] columnWidths;
        public List<List<String>> getRows(){
            return formatedRows;
        }
        public int[] getColumnWidths() {
            return columnWidths;
        }
        public FormatedTable(List<List<String>> formatedRows, int[] columnWidths) {
            this.formatedRows = formatedRows;
            this.columnWidths = columnWidths;
        }
        
    }
    
    /**
     * Returns null for null or empty data. Widths are sized from the first row's cell count, so no
     * row may have more cells than the first. When isNumber is given, it needs an entry for every
     * column; when it is null, every column is padded on the right.
     */
    public static FormatedTable format(List<List<String>> data, List<Boolean> isNumber) {
        if (data == null || data.isEmpty()) {
            return null;
        }

        final List<List<Cell>> processedRows = data.stream()
                .map(MultiLineTableFormatter::processRow)
                .collect(Collectors.toList());

        final int[] columnWidths = new int[processedRows.get(0).size()];
        for (List<Cell> row : processedRows) {
            int col = 0;
            for (Cell cell : row) {
                columnWidths[col] = Math.max(columnWidths[col], cell.getMaxWidth());
                col++;
            }
        }

        // The extra 3 leaves at least three spaces after each column's widest line; formatRow then
        // adds one more separator space.
        for(int i = 0; i < columnWidths.length; i++) {
            columnWidths[i] += 3;
        }

        final List<Boolean> safeIsNumber = (isNumber != null) ? isNumber : Collections.nCopies(columnWidths.length, false);
        final List<List<String>> formatedRows = processedRows.stream()
                .map(row -> formatRow(row, safeIsNumber, columnWidths))
                .collect(Collectors.toList());       

        return new FormatedTable(formatedRows, columnWidths);
    }

    /**
     * Counts characters that take a column: "\033[1mab" gives 2. Tabs, spaces and line breaks each
     * count as 1.
     */
    public static int getVisibleWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            if (isAnsiEscapeStart(text, i)) {
                i += 2;
                while (i < text.length() && !Character.isLetter(text.charAt(i))) {
                    i++;
                }
                // Skip the final letter of the escape sequence
            } else if (!isInvisibleCharacter(ch)) {
                width++;
            }
        }
        return width;
    }


    private static List<Cell> processRow(List<String> rawRow) {
        return rawRow.stream()
                  .map(s -> new Cell(s))
                  .collect(Collectors.toList());
    }

    private static List<String> formatRow(List<Cell> row, List<Boolean> isNumber, int[] columnWidths) {
        final List<String> formatedCells = new ArrayList<>(row.size());
        final StringBuilder formatedCell = new StringBuilder(128);

        // If every cell in the row is empty, the height is 0 and the row produces no output
        // strings. Each string built below holds one physical line across all columns.
        final int rowHeight = row.stream().mapToInt(Cell::getHeight).max().orElse(0);

        for (int lineIdx = 0; lineIdx < rowHeight; lineIdx++) {
            int columnIdx = 0;
            formatedCell.setLength(0);
            for(Cell cell : row) {
                String formatedValue = cell.getformated(lineIdx, isNumber.get(columnIdx), columnWidths[columnIdx]);
                formatedCell.append(formatedValue);
                formatedCell.append(' ');
                columnIdx++;
            }
            formatedCell.append('\n');
            formatedCells.add(formatedCell.toString());
        }

        return formatedCells;
    }

    
    /**
     * Letters, digits and common whitespace are visible. Other characters are invisible only for
     * the listed Unicode types, so punctuation and symbols count as width 1.
     */
    private static boolean isInvisibleCharacter(char ch) {
        if (Character.isAlphabetic(ch) || Character.isDigit(ch)) {
            return false;
        }
        if (ch == ' ' || ch == '\t' || ch == '\n' || ch == '\r') {
            return false;
        }
        int type = Character.getType(ch);
        return type == Character.FORMAT ||          // Formatting characters (e.g., ZERO WIDTH SPACE)
               type == Character.PRIVATE_USE ||     // Private use area characters
               type == Character.SURROGATE ||       // Surrogate halves
               type == Character.CONTROL ||         // Control characters
               type == Character.UNASSIGNED ||      // Unassigned Unicode code points
               Character.isIdentifierIgnorable(ch);
    }
    
    private static boolean isAnsiEscapeStart(String text, int index) {
        // Requiring index below length minus 1 keeps the check of the following '[' within bounds.
        return index < text.length() - 1 &&
               text.charAt(index) == '\033' &&
               text.charAt(index + 1) == '[';
    }

    private static boolean isResetSequence(char[] chars, int start, int length) {
        // Only "\033[0m" and "\033[m" count as resets; longer forms such as "\033[00m" are kept as
        // active sequences.
        if (length == 4 && (chars[start + 2] == '0' && chars[start + 3] == 'm')) {
            return true;
        }
        if (length == 3 && chars[start + 2] == 'm') {
            return true;
        }
        return false;
    }
}
