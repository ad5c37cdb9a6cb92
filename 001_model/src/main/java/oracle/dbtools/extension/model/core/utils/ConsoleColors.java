package oracle.dbtools.extension.model.core.utils;

/**
 * ANSI escape sequences for the model command's messages (the same codes as the shell's
 * oracle.dbtools.common.utils.ConsoleColors). Each colored message must end with RESET.
 */
public enum ConsoleColors {
    /**
     * ESC[0m clears every attribute; it goes after colored text so that later output is plain
     * again.
     */
    RESET("\033[0m"),
    RED("\033[0;31m"),
    GREEN("\033[0;32m"),
    BLUE("\033[0;34m"),
    WHITE("\033[0;37m"),
    YELLOW("\033[0;33m");

    public final String code;

    ConsoleColors(String code) {
        this.code = code;
    }
}
