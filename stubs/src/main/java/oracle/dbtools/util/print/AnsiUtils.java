// Stand-in for the maker's ANSI escape helpers (oracle.dbtools.util.print.AnsiUtils).
package oracle.dbtools.util.print;

import java.util.regex.Pattern;

/** Helpers for text holding ANSI terminal escape sequences. */
public final class AnsiUtils {
    /** CSI sequences (colors, cursor moves) and OSC sequences (e.g. hyperlinks). */
    private static final Pattern ANSI = Pattern.compile(
            "\u001B\\[[0-?]*[ -/]*[@-~]|\u001B\\][^\u0007\u001B]*(\u0007|\u001B\\\\)|\u001B[@-Z\\\\-_]");

    private AnsiUtils() {
    }

    /** The text without escape sequences; null stays null. */
    public static String stripAnsi(String s) {
        if (s == null || s.indexOf('\u001B') < 0) {
            return s;
        }
        return ANSI.matcher(s).replaceAll("");
    }

    /** The number of characters the text takes on a terminal (escape sequences not counted). */
    public static int visibleLength(String s) {
        if (s == null) {
            return 0;
        }
        String t = stripAnsi(s);
        return t.codePointCount(0, t.length());
    }
}
