package oracle.dbtools.extension.rcv.utils.console;

import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.extension.rcv.commands.RCVCommandBase;

/**
 * Static helpers for console output routed through the shared command logger, plus blank-input
 * normalization used by the prompt classes.
 */
public class ConsoleBase {
    private static Logger logger = RCVCommandBase.getLogger().getLogger();

    /**
     * Logs the given message with timestamp at INFO level.
     *
     * @param message The message to log with timestamp.
     */
    public static void logWithTs(String message) {
        logWithTs(Level.INFO, message);
    }

    /**
     * Logs the given message with timestamp at the specified log level.
     *
     * @param level The log level to use for logging.
     * @param message The message to log with timestamp.
     */
    public static void logWithTs(Level level, String message) {
        // The timestamp comes from the logger's formatter, not from this method.
        logger.log(level, message);
    }

    /**
     * Logs the given message without timestamp at INFO level.
     *
     * @param message The message to log without timestamp.
     */
    public static void logWithoutTs(String message) {
        // The "NO_TIME" parameter is the marker that asks the logger's formatter to omit the
        // timestamp; dropping it makes the line print with one.
        logger.log(Level.INFO, message, new Object[]{"NO_TIME"});
    }

    /**
     * Logs the given message without timestamp at the specified log level.
     *
     * @param level The log level to use for logging.
     * @param message The message to log without timestamp.
     */
    public static void logWithoutTs(Level level, String message) {
        logger.log(level, message, new Object[]{"NO_TIME"});
    }

    /**
     * Prints a single line spacer to the console without timestamp.
     * This is a convenience method that uses lineSpacer(int lines) with 1 line.
     */
    public static void lineSpacer() {
        lineSpacer(1);
    }

    /**
     * Prints a specified number of empty lines to the console without timestamp,
     * useful for creating visual spacing.
     *
     * @param lines Number of empty lines to print.
     */
    public static void lineSpacer(int lines) {
        // Zero or negative counts print nothing.
        for (int i = 0; i < lines; i++) {
            logWithoutTs("");
        }
    }

    /**
     * Trims the argument, convert blank values to null, return out the input.
     * Intended to be used with blocking/prompting input methods.
     *
     * i.e: String x = normalize(scanner.nextLine());
     * @param value user input.
     * @return null if the input is blank, returns the string sans leading/trailing whitespace otherwise.
     */
    public static String normalize(String value) {
        // Checking blank before trimming keeps trim from running on null; "  a " returns "a", "
        // " returns null.
        return isBlank(value) ? null : value.trim();
    }

    /**
     * @param value user input.
     * @return true if the input is null or blank, false to indicate non-blank.
     * This utility method is used by normalize, but can be used independently if the caller does not care about
     * trimming any whitespace.
     */
    public static boolean isBlank(String value) {
        // String.isBlank treats whitespace-only strings as blank, so the trim in normalize never
        // yields an empty string.
        return value == null || value.isBlank();
    }
}
