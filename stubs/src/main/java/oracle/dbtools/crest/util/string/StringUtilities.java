// Stand-in for the maker's modeling engine (oracle.dbtools.crest): string helpers.
package oracle.dbtools.crest.util.string;

/**
 * String helpers.
 */
public class StringUtilities {
    private StringUtilities() {
    }

    /**
     * The text without one pair of enclosing double or single quotes, e.g. "\"my file\"" gives "my
     * file"; other text is returned as it is (null stays null).
     */
    public static String removeQuotes(String s) {
        if (s != null && s.length() >= 2) {
            char first = s.charAt(0);
            if ((first == '"' || first == '\'') && s.charAt(s.length() - 1) == first) {
                return s.substring(1, s.length() - 1);
            }
        }
        return s;
    }
}
