/*
 * Pairs help page text with the line numbers of its named sections, finding a section by trying
 * ever shorter slash-separated prefixes of a tag.
 */
package oracle.dbtools.raptor.newscriptrunner.util.help;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;

public class StructuredHelpPage {

    private final String content;
    private final Map<String, Integer> linePositions;

    public StructuredHelpPage(String content, Map<String, Integer> linePositions) {
        this.content = Objects.requireNonNull(content, "help page content cannot be null");
        // A null map becomes empty; otherwise a read-only view is kept.
        this.linePositions = linePositions != null ? Collections.unmodifiableMap(linePositions) : Collections.emptyMap();
    }

    public String getContent() {
        return content;
    }

    /**
     * The tag is uppercased, so keys must be stored uppercase: "set/echo/on" tries SET/ECHO/ON,
     * SET/ECHO, then SET; a null or empty tag gives empty.
     */
    public Optional<Integer> getSectionLineNumber(String tag) {
        if (tag == null) {
            return Optional.empty();
        }
        String current = tag.toUpperCase();
        while (!current.isEmpty()) {
            if (linePositions.containsKey(current)) {
                return Optional.ofNullable(linePositions.get(current));
            }
            int lastSlash = current.lastIndexOf('/');
            if (lastSlash < 0) {
                break;
            }
            current = current.substring(0, lastSlash);
        }
        return Optional.empty();
    }

}
