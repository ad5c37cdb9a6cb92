/*
 * ANSI escape sequences that MessageUtils places before each message; RESET follows each message
 * to restore default output.
 */
package oracle.dbtools.common.utils;

public enum  ConsoleColors {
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
