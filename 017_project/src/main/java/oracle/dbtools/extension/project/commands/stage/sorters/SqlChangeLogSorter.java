package oracle.dbtools.extension.project.commands.stage.sorters;

import java.util.regex.Pattern;

import oracle.arbori.util.Pair;
import oracle.dbtools.extension.project.commands.export.DbObj;
import oracle.dbtools.extension.project.commands.stage.transforms.ObjectTypes;

/**
 * Sorter for SQL type changelogs.
 * <p>
 * action="${ACTION}" should be present in the comments of the changelog line
 * </P>
 */
public class SqlChangeLogSorter extends AbstractChangeLogSorter {

    private static final String LINE_START = "@";
    private static final String regex = "action=\"([^\"]+)\"";
    private static final Pattern pattern = Pattern.compile(regex);

    @Override
    protected String getLineStart() {
        return LINE_START;
    }

    @Override
    protected String stripAction(String line) {
        // Removes only a trailing -- action="..." comment, together with the whitespace around it.
        return line.replaceAll("\\s*--\\s*action=\"[^\"]+\"\\s*$", "");
    }

    /**
     * Processes a line of text from the changelog content.
     * This method will:
     * 1. Remove the file include from the line
     * 2. Split the file path into its parts
     * 3. Convert the parts into a DbObj object
     * 4. Try to match the line to the regular expression
     * 5. Return the DbObj object and the action type
     *
     * @param line The changelog line to process
     * @return A pair containing the DbObj object and the action type
     * @throws IllegalArgumentException If the line is invalid
     */
    @Override
    protected Pair<DbObj, String> processLine(String line) {
        // convert include file back to a DbObject
        // @owner/objecttype/objectname.ext
        var cleanedLine = line.replace(LINE_START, "");
        // Expects exactly owner/type/name.ext. A path with more segments takes the wrong parts,
        // and one with fewer throws.
        var vals = cleanedLine.split("/");
        var matcher = pattern.matcher(line);
        try {
            // The name is cut at the last dot, so "pkg.body.sql" gives "pkg.body". The owner is
            // uppercased with the default locale.
            var dbobj = new DbObj(vals[0].toUpperCase(), vals[2].substring(0, vals[2].lastIndexOf(".")),
                    ObjectTypes.singular(vals[1]), line);
            if (matcher.find()) {
                var action = matcher.group(1);
                return new Pair<>(dbobj, action);
            }
            return new Pair<>(dbobj, "unknown");
        } catch (Exception e) {
            // Every parse failure becomes IllegalArgumentException, which buildLists catches and
            // turns the line into an end line.
            throw new IllegalArgumentException("Failed to process line for sort: " + line);
        }
    }

}
