package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

/**
 * The output stream of a context that reports in JSON. Plain output passes through; statement
 * information (errors, DBMS_OUTPUT) given as JSON members ("name":value) is written as one JSON
 * object per line.
 */
public class JSONWrapBufferedOutputStream extends WrapListenBufferOutputStream {

    public JSONWrapBufferedOutputStream(BufferedOutputStream out) {
        super(out);
    }

    public JSONWrapBufferedOutputStream(BufferedOutputStream out, ScriptRunnerContext ctx) {
        super(out, ctx);
    }

    /** Writes {@code {info}} as a line. */
    public synchronized void addStmtInfo(String info) {
        // Null or empty info writes nothing; whitespace-only info still writes "{}".
        if (info == null || info.isEmpty()) {
            return;
        }
        String s = info.trim();
        // Text that is already an object passes as it is; bare members such as "error":"x" become
        // {"error":"x"}.
        if (!s.startsWith("{")) {
            s = "{" + s + "}";
        }
        try {
            // UTF-8 whatever the platform default, flushed at once; synchronized, so two calls
            // never interleave their lines.
            write((s + "\n").getBytes(StandardCharsets.UTF_8));
            flush();
        } catch (IOException e) {
            // nothing more can be reported
        }
    }

    /**
     * Escapes text for a JSON string.
     *
     * @param s         the text (null gives null, or "null" when quoted)
     * @param addQuotes true to put double quotes around the result
     */
    public static String quote(String s, boolean addQuotes) {
        if (s == null) {
            // Null becomes the JSON literal null when quoted, so the result can be embedded
            // directly.
            return addQuotes ? "null" : null;
        }
        StringBuilder sb = new StringBuilder(s.length() + 8);
        if (addQuotes) {
            sb.append('"');
        }
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '"':
                sb.append("\\\"");
                break;
            case '\\':
                sb.append("\\\\");
                break;
            case '\n':
                sb.append("\\n");
                break;
            case '\r':
                sb.append("\\r");
                break;
            case '\t':
                sb.append("\\t");
                break;
            case '\b':
                sb.append("\\b");
                break;
            case '\f':
                sb.append("\\f");
                break;
            default:
                if (c < 0x20) {
                    sb.append(String.format("\\u%04x", (int) c));
                } else {
                    sb.append(c);
                }
            }
        }
        if (addQuotes) {
            sb.append('"');
        }
        return sb.toString();
    }
}
