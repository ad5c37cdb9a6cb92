package oracle.dbtools.extension.project.commands.stage.sorters;

import java.sql.Connection;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;

import oracle.arbori.util.Pair;
import oracle.dbtools.extension.project.commands.export.DbObj;
import oracle.dbtools.extension.project.core.config.ProjectConfig;

/**
 * This class is a helper class for sorting change logs.
 * It provides the basic structure and methods to sort change logs.
 */
public abstract class AbstractChangeLogSorter {

    private @Setter @Getter LinkedList<String> startLines;
    private @Setter @Getter LinkedList<String> endLines;
    private @Setter @Getter LinkedHashMap<DbObj, String> includedLines;
    private @Setter @Getter Map<String, LinkedList<String>> customLines;
    public static final String CUSTOM = "_custom";

    @Setter @Getter
    DbObj parent = null;

    /**
     * Main constructor for the abstract change log sorter.
     * Initializes empty lists and map for storing different parts of the changelog content.
     */
    protected AbstractChangeLogSorter() {
        startLines = new LinkedList<>();
        endLines = new LinkedList<>();
        includedLines = new LinkedHashMap<>();
        customLines = new HashMap<>();
    }

    /**
     * Abstract method for getting the line start pattern.
     * This method must be implemented to return the pattern used to identify include/reference lines.
     *
     * @return The string pattern marking included lines
     */
    protected abstract String getLineStart();

    /**
     * Abstract method for processing a line of text from the changelog content.
     * This method must be implemented to extract the DbObj and action type from a changelog line.
     *
     * @param line The changelog line to process
     * @return A pair containing the extracted database object and action type
     * @throws Exception if the line cannot be processed
     */
    protected abstract Pair<DbObj, String> processLine(String line) throws Exception;

    /**
     * Main method to sort the changelog content.
     * This method will:
     * 1. Build the lists of lines by sorting them according to the lineStart pattern
     * 2. Order the included lines with DbObj.order when there is more than one
     * 3. Place comment objects next to the objects they belong to
     * 4. Build and return the sorted changelog content
     *
     * @param logIn The changelog content to sort
     * @param conn The connection used for ordering the objects
     * @return The sorted changelog content
     * @throws Exception if sorting fails
     */
    public String sort(String logIn, Connection conn) throws Exception {

        buildLists(logIn);

        // With zero or one included line there is nothing to order, so the database is never
        // consulted and conn may be anything in that case.
        List<DbObj> sorted = getIncludedLines().size() <= 1 ? 
            new LinkedList<>(getIncludedLines().keySet()) :
            DbObj.order(getIncludedLines(), conn);

        // Comment placement runs after dependency ordering so that it overrides where the ordering
        // put COMMENT objects.
        return buildResultString(normalizeCommentPlacement(sorted));
    }

    /**
     * Abstract method for stripping the action comment from a line.
     * This method must be implemented to remove the action metadata comment from a line.
     *
     * @param line The line to strip the action from
     * @return The line without the action comment
     */
    protected abstract String stripAction(String line);

    /**
     * Builds the final result string from the sorted objects.
     * 
     * @param sortedMap The sorted database objects
     * @return The assembled result string
     */
    private String buildResultString(List<DbObj> sortedMap) {
        var resultDebug = new StringBuilder();

        var result = new StringBuilder();
        appendLines(result, getStartLines());

        for (var key : sortedMap) {
            if (ProjectConfig.isDebug()) {
                resultDebug.append(key.toString()).append("\n");
            }
            // Each object is written from its original line with the action comment removed, then
            // followed by its custom lines in input order.
            result.append(stripAction(key.getLine())).append("\n");
            // Append the custom lines attached to this object
            var customKey = getCustomLineKey(key);

            if (customLines.containsKey(customKey)) {
                for (var line : customLines.get(customKey)) {
                    result.append(stripAction(line)).append("\n");
                }
            }

        }

        if (ProjectConfig.isDebug()) {
            ProjectConfig.getCurrentContext().writeln("=============== SORTED OBJECTS =================");
            // Both branches print the same objects; a long list also gets a closing separator
            // line.
            if (sortedMap.size() < 25) {
                ProjectConfig.getCurrentContext().writeln(resultDebug.toString());
            } else {
                ProjectConfig.getCurrentContext().writeln(resultDebug.toString());
                ProjectConfig.getCurrentContext().writeln("================================================");
            }
        }

        appendLines(result, getEndLines());

        return result.toString();
    }    


    /**
     * Builds the sorted lists based on the content patterns.
     * This method will:
     * 1. Split the content into lines
     * 2. Check each line for the pattern
     * 3. Place lines in appropriate lists based on content and patterns
     * 4. Generate maps for lines with db objects
     *
     * @param content The changelog content to sort
     */
    protected void buildLists(String content) {

        // Stays true until the first include line that is not a leading _custom line; until then
        // every line counts as a start line.
        var foundIncludeStart = true;

        // Splitting on \R accepts any line break style; the result is always rebuilt with "\n", so
        // CRLF input comes out as LF.
        var contentLines = new ArrayList<String>(Arrays.asList(content.split("\\R")));
        // end of the file may have custom lines
        var contentLinesIterator = contentLines.listIterator(contentLines.size());

        // Scans backwards from the end and peels off trailing _custom lines into endLines,
        // skipping blanks, until the first other non-blank line. These lines are collected in file
        // order and appended to endLines after the lines the forward pass adds.
        var trailingCustomLines = new LinkedList<String>();
        while (contentLinesIterator.hasPrevious()) {
            var contentLine = contentLinesIterator.previous();
            if (contentLine.contains(AbstractChangeLogSorter.CUSTOM)) {
                trailingCustomLines.addFirst(stripAction(contentLine));
                // Removing these lines here keeps the forward pass from attaching them as custom
                // lines of the last included object.
                contentLinesIterator.remove();
            } else if (!contentLine.isBlank()) {
                break;
            }
        }
        contentLinesIterator = contentLines.listIterator();

        // assume that all non "include" lines are start lines
        // that are before the includes
        // and that we won't have include lines mixed with other lines
        // if we get an exception during processing then the line is kept as an end line
        while (contentLinesIterator.hasNext()) {
            var contentLine = contentLinesIterator.next();

            if (contentLine.stripLeading().startsWith(getLineStart())) {
                // A _custom include seen before any real include belongs to the header and stays
                // in place.
                if (contentLine.contains(AbstractChangeLogSorter.CUSTOM) && foundIncludeStart) {
                    getStartLines().add(stripAction(contentLine));
                }
                // Only process custom lines if we have a valid parent otherwise it should really be part of the endLines.
                else if (contentLine.contains(AbstractChangeLogSorter.CUSTOM) && parent != null) {
                    // Later _custom includes are keyed by owner, type and name of the most recent
                    // parsed include, so they are written right after that object wherever sorting
                    // moves it.
                    var custs = getCustomLines().computeIfAbsent(getCustomLineKey(parent),
                            k -> new LinkedList<>());
                    custs.add(stripAction(contentLine));
                } else {
                    try {
                        // Find the object that maps to this line.
                        // If we get past this point then we know we have the start of the "include" lines. 
                        // So we turn off foundIncludeStart
                        foundIncludeStart = false;
                        var pair = processLine(contentLine);
                        // The map value is the action from the pair, not the line text. A
                        // duplicate DbObj keeps its first position in the map but takes the latest
                        // action.
                        getIncludedLines().put(pair.first(), stripAction(pair.second()));
                        parent = pair.first();
                    } catch (Exception e) {
                        // After an unparseable include, following _custom lines have no parent and
                        // fall to the else branch instead of attaching to the wrong object.
                        parent = null;
                        // Kept unstripped, unlike the other end lines.
                        getEndLines().add(contentLine);
                    }
                }
            } else if (foundIncludeStart) {
                // assume that any lines until foundIncludeStart turns to false are a start line
                getStartLines().add(stripAction(contentLine));
            } else {
                getEndLines().add(stripAction(contentLine));
            }
        }
        getEndLines().addAll(trailingCustomLines);
    }

    /**
     * Helper method to append a collection of lines to a StringBuilder.
     * Each line is followed by a newline character.
     *
     * @param sb The StringBuilder to append to
     * @param lines The collection of lines to append
     */
    private void appendLines(StringBuilder sb, Iterable<String> lines) {
        for (var line : lines) {
            sb.append(line).append("\n");
        }
    }

    /**
     * Moves COMMENT objects next to the object with the same owner and name:
     * before it when that object's action is drop, after it otherwise.
     * Comments without a matching object are placed at the end.
     *
     * @param ordered the staged changelog objects after dependency ordering.
     * @return the staged objects with the comments placed next to their objects.
     */
    private List<DbObj> normalizeCommentPlacement(List<DbObj> ordered) {
        var commentsByObject = new LinkedHashMap<String, List<DbObj>>();
        var withoutComments = new LinkedList<DbObj>();
        for (var obj : ordered) {
            // Comments are matched to objects by owner and name only, so a comment finds its table
            // or view whatever the comment's own type field says.
            if ("COMMENT".equals(obj.getType())) {
                commentsByObject.computeIfAbsent(getCommentPlacementKey(obj), ignored -> new LinkedList<>()).add(obj);
            } else {
                withoutComments.add(obj);
            }
        }
        // With no comments the dependency order is returned unchanged.
        if (commentsByObject.isEmpty()) {
            return ordered;
        }

        var normalized = new LinkedList<DbObj>();
        for (var obj : withoutComments) {
            // remove ensures each comment group is placed only once, next to the first object with
            // that owner and name.
            var comments = commentsByObject.remove(getCommentPlacementKey(obj));
            // For a drop the comments go before the object, so they run while the object still
            // exists; otherwise they go after it, once it has been created.
            if (comments != null && isDrop(obj)) {
                normalized.addAll(comments);
            }
            normalized.add(obj);
            if (comments != null && !isDrop(obj)) {
                normalized.addAll(comments);
            }
        }
        // Comments whose object is not staged keep their relative order and go at the end.
        for (var comments : commentsByObject.values()) {
            normalized.addAll(comments);
        }
        return normalized;
    }

    /**
     * Determines whether the staged object's action is drop.
     *
     * @param obj the staged changelog object.
     * @return true when the object action is drop.
     */
    private boolean isDrop(DbObj obj) {
        // Looks up the action stored by buildLists; an unknown action counts as not drop.
        return "drop".equalsIgnoreCase(includedLines.get(obj));
    }

    /**
     * Builds the location key used to match comments to their target object.
     *
     * @param obj the staged changelog object.
     * @return a stable key based on owner and object name.
     */
    private String getCommentPlacementKey(DbObj obj) {
        // A NUL separator stops different owner and name pairs from joining into the same key, for
        // example "A"+"BC" versus "AB"+"C".
        return obj.getOwner() + "\0" + obj.getName();
    }

    /**
     * Builds the object key used when matching _custom lines to staged objects.
     *
     * @param obj the staged changelog object.
     * @return a stable key based on owner, type and name.
     */
    private String getCustomLineKey(DbObj obj) {
        return obj.getOwner() + "\0" + obj.getType() + "\0" + obj.getName();
    }

    /**
     * After this the sorter cannot be used again; calling sort would fail on null fields.
     */
    public void cleanup() {
        startLines = null;
        endLines = null;
        includedLines = null;
        customLines = null;
    }


}
