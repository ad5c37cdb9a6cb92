// Stand-in for the maker's stream helpers (oracle.dbtools.core.io.InputOutputStreams).
package oracle.dbtools.core.io;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.nio.charset.StandardCharsets;

/**
 * Reading and copying streams; text is UTF-8.
 */
public final class InputOutputStreams {
    private static final InputOutputStreams INSTANCE = new InputOutputStreams();

    private InputOutputStreams() {
    }

    public static InputOutputStreams instance() {
        return INSTANCE;
    }

    /** Reads the stream to its end; the stream is not closed. */
    public byte[] asByteArray(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    /** Reads the stream to its end as UTF-8 text; the stream is not closed. */
    public String asString(InputStream in) throws IOException {
        return new String(asByteArray(in), StandardCharsets.UTF_8);
    }

    /** A buffered UTF-8 reader over the stream; closing it closes the stream. */
    public Reader reader(InputStream in) {
        return new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8));
    }

    /** Copies everything and returns the number of bytes copied; neither stream is closed. */
    public long copy(InputStream in, OutputStream out) throws IOException {
        return in.transferTo(out);
    }
}
