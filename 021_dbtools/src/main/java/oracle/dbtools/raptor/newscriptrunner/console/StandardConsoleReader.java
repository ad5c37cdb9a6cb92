package oracle.dbtools.raptor.newscriptrunner.console;

import java.io.Console;

/**
 * The console of the command-line start: the terminal's width from COLUMNS (80 when unset),
 * answers read from the system console when there is one, and the editor mode kept as set.
 */
public class StandardConsoleReader implements IConsoleReader, EditorModeController {

    /**
     * Starts in vi mode.
     */
    private String editorMode = "vi";

    @Override
    public int getWidth() {
        try {
            // COLUMNS is read on every call. A value that is not a number, such as "wide", gives
            // 80.
            return Integer.parseInt(System.getenv().getOrDefault("COLUMNS", "80").trim());
        } catch (NumberFormatException e) {
            return 80;
        }
    }

    @Override
    public String readLine(String prompt, Character mask) {
        Console console = System.console();
        // Without a system console, such as when input is redirected, the answer is null, as at
        // end of input.
        if (console == null) {
            return null;
        }
        if (mask == null) {
            // The prompt goes through "%s", so a % in it is printed rather than read as a format.
            return console.readLine("%s", prompt);
        }
        // Any mask hides the input. The mask character itself is never echoed.
        char[] password = console.readPassword("%s", prompt);
        return password == null ? null : new String(password);
    }

    @Override
    public String getEditorMode() {
        return editorMode;
    }

    @Override
    public void setEditorMode(String mode) {
        editorMode = mode;
    }
}
