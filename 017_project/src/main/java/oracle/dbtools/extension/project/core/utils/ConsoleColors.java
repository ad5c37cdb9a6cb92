package oracle.dbtools.extension.project.core.utils;

/**
 * ANSI escape sequences for the project command's messages (the codes of the shell's
 * oracle.dbtools.common.utils.ConsoleColors, plus bold and underlined green). Each colored
 * message must end with RESET, or the color carries over into later terminal output.
 */
public enum ConsoleColors {
    /**
     * In each code the 0 resets or selects normal weight, 1 selects bold and 4 underline, and the
     * number after the semicolon is the color.
     */
    RESET("\033[0m"),
    RED("\033[0;31m"),
    GREEN("\033[0;32m"),
    BLUE("\033[0;34m"),
    WHITE("\033[0;37m"),
    YELLOW("\033[0;33m"),
    GREEN_BOLD("\033[1;32m"),
    GREEN_UNDERLINED("\033[4;32m");

    public final String code;

    ConsoleColors(String code) {
        this.code = code;
    }
}
