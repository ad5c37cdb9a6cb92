// Stand-in for the maker's character set list helper (oracle.dbtools.util.Encodings).
package oracle.dbtools.util;

import java.nio.charset.Charset;

/** Character encodings the Java runtime supports. */
public final class Encodings {
    private Encodings() {
    }

    /** The canonical names of the supported encodings (no aliases), sorted. */
    public static String[] getEncodingsWithoutAlias() {
        return Charset.availableCharsets().keySet().toArray(new String[0]);
    }
}
