package oracle.dbtools.raptor.newscriptrunner.util.tokenizer;

/**
 * Receives the matches a tokenizer finds in a line.
 */
public interface MatchRegistry {

    /**
     * Adds one match.
     *
     * @param value    the match with escapes reduced (a quoted literal keeps its quotes here)
     * @param rawValue the text as typed
     * @param start    offset of the first character
     * @param end      offset just past the last character
     */
    void addMatch(String value, String rawValue, int start, int end);
}
