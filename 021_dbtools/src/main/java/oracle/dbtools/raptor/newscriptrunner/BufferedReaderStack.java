package oracle.dbtools.raptor.newscriptrunner;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayDeque;
import java.util.Deque;

/**
 * The readers a script parser takes its lines from. Lines are read from the reader on top; when
 * it is exhausted it is dropped and reading goes on with the one below.
 */
public class BufferedReaderStack {

    private final Deque<BufferedReader> readers = new ArrayDeque<BufferedReader>();

    public BufferedReaderStack() {
    }

    public BufferedReaderStack(Reader reader) {
        push(reader);
    }

    public void push(Reader reader) {
        if (reader != null) {
            // The last reader pushed is read first. A null is ignored, and a reader that is not
            // buffered is wrapped.
            readers.push(reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader));
        }
    }

    public boolean isEmpty() {
        return readers.isEmpty();
    }

    /** Reads the next line (without its line end), or null when every reader is exhausted. */
    public String readLine() throws IOException {
        while (!readers.isEmpty()) {
            String line = readers.peek().readLine();
            if (line != null) {
                return line;
            }
            // An exhausted reader is closed and dropped, and reading resumes in the reader below
            // it within the same call.
            readers.pop().close();
        }
        return null;
    }

    /**
     * Reads the next line of a statement.
     *
     * @param inStatement true when the line continues a statement already begun
     * @param echo        unused by the plain reader (a console reader may show the line)
     * @param prompt      the continuation prompt a console reader would show, may be null
     * @param stripCR     true to drop a trailing carriage return
     * @param state       the lexical state of the statement so far (see ScriptParser)
     * @return the line, or null at end of input
     */
    public String readline(boolean inStatement, boolean echo, String prompt, boolean stripCR, int state)
            throws IOException {
        String line = readLine();
        // Only one trailing carriage return is removed.
        if (line != null && stripCR && line.endsWith("\r")) {
            line = line.substring(0, line.length() - 1);
        }
        return line;
    }

    public void close() throws IOException {
        // Readers are closed from the top down.
        while (!readers.isEmpty()) {
            readers.pop().close();
        }
    }
}
