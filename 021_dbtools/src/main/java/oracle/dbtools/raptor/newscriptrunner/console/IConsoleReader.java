package oracle.dbtools.raptor.newscriptrunner.console;

import java.io.IOException;

/**
 * The interactive console the shell reads from when it runs in a terminal.
 */
public interface IConsoleReader {

    /** Width of the terminal in characters. */
    int getWidth();

    /** Height of the terminal in lines. */
    default int getHeight() {
        // Used when an implementation cannot tell the terminal's height.
        return 24;
    }

    /**
     * Reads one line, showing the prompt.
     *
     * @param prompt the prompt
     * @param mask   the character echoed instead of the input, or null to echo it as typed
     * @return the line, or null at end of input
     */
    String readLine(String prompt, Character mask) throws IOException;

    /** Shows (or hides) line numbers while a statement is typed (SET LINENUMBERS). */
    default void setLineNumbers(boolean on) {
    }

    /**
     * Turns mouse support on or off (SET MOUSE).
     *
     * @return true when the terminal took the change
     */
    default boolean setMouseSupport(boolean on) {
        // By default only turning mouse support off is reported as taken; asking to turn it on
        // returns false.
        return !on;
    }
}
