/*
 * Formats name and description pairs as a plain-text two-column table, written line by line to the
 * script runner context. renderNameDescTable first passes every cell through text, then measures
 * the columns and writes a header, a dash rule and the rows. Each description is split by wrap at
 * MAX_DESCRIPTION_WIDTH, and the name is printed only on a row's first line.
 */
package oracle.dbtools.extension.aienrichment.util;

import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Plain text tables for the annotation command's listings.
 */
public final class DisplayUtils {
    private static final int MAX_DESCRIPTION_WIDTH = 80;

    private DisplayUtils() {
    }

    /** One row of a name / description listing. */
    public record NameDesc(String name, String desc) {
    }

    /**
     * Writes the rows as a two-column table (NAME, DESCRIPTION) sized to the widest name; long
     * descriptions wrap onto continuation lines.
     */
    public static void renderNameDescTable(ScriptRunnerContext ctx, List<NameDesc> rows) {
        int nameWidth = "NAME".length();
        int descWidth = "DESCRIPTION".length();
        for (NameDesc row : rows) {
            nameWidth = Math.max(nameWidth, text(row.name()).length());
            // descWidth only sizes the dash rule: a 120-character description gives 80 dashes,
            // while a 5-character one keeps the 11 of DESCRIPTION.
            descWidth = Math.max(descWidth, Math.min(MAX_DESCRIPTION_WIDTH, text(row.desc()).length()));
        }
        String format = "%-" + nameWidth + "s  %s";
        ctx.writeln(String.format(format, "NAME", "DESCRIPTION"));
        ctx.writeln(String.format(format, "-".repeat(nameWidth), "-".repeat(descWidth)));
        for (NameDesc row : rows) {
            List<String> lines = wrap(text(row.desc()), MAX_DESCRIPTION_WIDTH);
            for (int i = 0; i < lines.size(); i++) {
                // stripTrailing removes the padding and two-space separator left behind when a
                // description is empty.
                ctx.writeln(String.format(format, i == 0 ? text(row.name()) : "", lines.get(i)).stripTrailing());
            }
        }
    }

    private static String text(String s) {
        // Collapses every run of whitespace, newlines included, to one space, so wrap can split on
        // single spaces; null becomes empty.
        return s == null ? "" : s.replaceAll("\\s+", " ").trim();
    }

    private static List<String> wrap(String s, int width) {
        List<String> lines = new java.util.ArrayList<>();
        StringBuilder line = new StringBuilder();
        for (String word : s.split(" ")) {
            // A word longer than width still gets a line of its own, unbroken, because the break
            // fires only when the line already holds text; empty input yields one empty line.
            if (line.length() > 0 && line.length() + 1 + word.length() > width) {
                lines.add(line.toString());
                line.setLength(0);
            }
            if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
        }
        lines.add(line.toString());
        return lines;
    }
}
