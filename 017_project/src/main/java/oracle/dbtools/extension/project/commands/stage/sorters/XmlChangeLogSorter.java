package oracle.dbtools.extension.project.commands.stage.sorters;

import java.util.Locale;
import java.util.regex.Pattern;

import oracle.arbori.util.Pair;
import oracle.dbtools.extension.project.commands.export.DbObj;
import oracle.dbtools.extension.project.commands.stage.transforms.ObjectTypes;

/**
 * Sorter for XML type changelogs.
 * <p>
 * <!-- action="${ACTION}" --> should be present in the comments of the changelog line
 * </P>
 */
public class XmlChangeLogSorter extends AbstractChangeLogSorter {

    private static final String LINE_START = "<include";
    private static final String regex = "file=\"([^\"]+)\"";
    private static final Pattern pattern = Pattern.compile(regex);
    private static final String regex2 = "<!--\\s*action=\"([^\"]+)\"\\s*-->";
    private static final Pattern pattern2 = Pattern.compile(regex2);

    @Override
    protected String getLineStart() {
        return LINE_START;
    }

    @Override
    protected String stripAction(String line) {
        return line.replaceAll("\\s*<!--\\s*action=\"[^\"]+\"\\s*-->\\s*$", "");
    }

    /**
     * Processes a line of text from the changelog content.
     * This method will:
     * 1. Match the line to the file regex
     * 2. Split the file path into its parts
     * 3. Convert the parts into a DbObj object
     * 4. Try to match the line to the action regex
     * 5. Return the DbObj object and the action type
     *
     * @param line The changelog line to process
     * @return A pair containing the DbObj object and the action type
     * @throws IllegalArgumentException If the line is invalid
     */
    @Override
    protected Pair<DbObj, String> processLine(String line) {
        /* convert include file back to a DbObject
          * <include file=".../owner/objecttype/objectname.ext"/> <!-- action="..." -->
          */
        var matcher = pattern.matcher(line);
        var matcher2 = pattern2.matcher(line);
        if (matcher.find()) {
            var filePath = matcher.group(1);
            // Splits on either slash or backslash, so Windows-style paths parse too.
            var vals = filePath.split("[/\\\\]");
            // Counts from the end of the path, so any leading directories are ignored. The name is
            // cut at the first dot, so "pkg.body.sql" gives "pkg".
            var dbobj = new DbObj(vals[vals.length - 3].toUpperCase(Locale.ROOT),
                    vals[vals.length - 1].substring(0, vals[vals.length - 1].indexOf(".")),
                    ObjectTypes.singular(vals[vals.length - 2]), line);
            if (matcher2.find()) {
                var action = matcher2.group(1);
                return new Pair<>(dbobj, action);
            }
            // An include with no action comment is still sorted, using the placeholder action
            // "unknown".
            return new Pair<>(dbobj, "unknown");
        }
        throw new IllegalArgumentException("Failed to process line for sort: " + line);
    }
}
