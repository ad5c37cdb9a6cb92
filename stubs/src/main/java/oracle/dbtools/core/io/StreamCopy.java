// Stand-in for the maker's stream copy helper (oracle.dbtools.core.io.StreamCopy).
package oracle.dbtools.core.io;

import java.io.IOException;
import java.io.Reader;
import java.io.StringWriter;

/** Copies character streams. */
public final class StreamCopy {
    private StreamCopy() {
    }

    /** Reads the reader to its end and closes it; a null reader gives an empty string. */
    public static String string(Reader reader) throws IOException {
        if (reader == null) {
            return "";
        }
        try (Reader r = reader) {
            StringWriter w = new StringWriter();
            r.transferTo(w);
            return w.toString();
        }
    }
}
