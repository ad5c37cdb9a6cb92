/*
 * Reads one line of user input and gives back null when the input has ended or an IOException
 * occurs, so callers can treat null as a cancel. A hidden answer is masked with '*' by a console
 * reader, read through readPassword on the system console, and not masked at all on standard
 * input.
 */
package oracle.dbtools.raptor.newscriptrunner.handlers;

import java.io.ByteArrayOutputStream;
import java.io.Console;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.Charset;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.raptor.newscriptrunner.console.IConsoleReader;

/**
 * Reads one answer from the user: through the context's console reader when there is one, else
 * the system console, else standard input (read byte by byte so nothing is buffered away from
 * the script reader).
 */
final class ConsoleInput {

    private ConsoleInput() {
    }

    /**
     * A null prompt is shown as "". Null comes back only when the chosen source reports end of
     * input or throws an IOException.
     */
    static String readLine(ScriptRunnerContext ctx, String prompt, boolean hide) {
        try {
            IConsoleReader reader = ctx == null ? null : ctx.getSQLPlusConsoleReader();
            if (reader != null) {
                return reader.readLine(prompt == null ? "" : prompt, hide ? Character.valueOf('*') : null);
            }
            Console console = System.console();
            if (console != null) {
                if (hide) {
                    char[] c = console.readPassword("%s", prompt == null ? "" : prompt);
                    return c == null ? null : new String(c);
                }
                return console.readLine("%s", prompt == null ? "" : prompt);
            }
            // Only the standard-input path echoes the prompt itself. The flush makes the prompt
            // appear before the blocking read starts.
            if (prompt != null && !prompt.isEmpty()) {
                if (ctx != null) {
                    ctx.write(prompt);
                    ctx.getOutputStream().flush();
                } else {
                    System.out.print(prompt);
                    System.out.flush();
                }
            }
            return readStdin(System.in);
        } catch (IOException e) {
            return null;
        }
    }

    /**
     * Reads up to and including the first LF and drops every CR, so "abc\r\n" gives "abc". An
     * empty line gives "", and null comes back only when the stream ends before any byte arrives.
     * The bytes are decoded with the platform default charset.
     */
    private static String readStdin(InputStream in) throws IOException {
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        int b;
        boolean any = false;
        while ((b = in.read()) != -1) {
            any = true;
            if (b == '\n') {
                break;
            }
            if (b != '\r') {
                buf.write(b);
            }
        }
        if (!any) {
            return null;
        }
        return new String(buf.toByteArray(), Charset.defaultCharset());
    }
}
