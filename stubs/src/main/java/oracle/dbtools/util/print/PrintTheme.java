// Stand-in for the maker's table border themes (oracle.dbtools.util.print.PrintTheme).
package oracle.dbtools.util.print;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Border characters for text tables. Each theme gives, in order: horizontal line, vertical line,
 * and the corners and joints top-left, top-middle, top-right, middle-left, cross, middle-right,
 * bottom-left, bottom-middle, bottom-right. EMPTY draws no borders at all.
 */
public enum PrintTheme {
    EMPTY(null, true),
    ASCII("-|+++++++++", true),
    HEAVY_ASCII("=|+++++++++", true),
    LIGHT("\u2500\u2502\u250C\u252C\u2510\u251C\u253C\u2524\u2514\u2534\u2518", false),
    HEAVY("\u2501\u2503\u250F\u2533\u2513\u2523\u254B\u252B\u2517\u253B\u251B", false),
    DOUBLE("\u2550\u2551\u2554\u2566\u2557\u2560\u256C\u2563\u255A\u2569\u255D", false),
    ROUNDED("\u2500\u2502\u256D\u252C\u256E\u251C\u253C\u2524\u2570\u2534\u256F", false);

    private final String chars;
    private final boolean ascii;

    PrintTheme(String chars, boolean ascii) {
        this.chars = chars;
        this.ascii = ascii;
    }

    /** Whether the theme draws borders. */
    public boolean hasBorders() {
        return chars != null;
    }

    public boolean isAscii() {
        return ascii;
    }

    public char horizontal() {
        return chars.charAt(0);
    }

    public char vertical() {
        return chars.charAt(1);
    }

    /** Joint of a border line: row 0 top, 1 middle, 2 bottom; column 0 left, 1 inner, 2 right. */
    public char joint(int row, int column) {
        return chars.charAt(2 + row * 3 + column);
    }

    /** LIGHT, or ASCII on Windows consoles. */
    public static PrintTheme getDefault() {
        String os = System.getProperty("os.name", "");
        return os.toLowerCase(Locale.ROOT).startsWith("windows") ? ASCII : LIGHT;
    }

    /** The theme of the name (any case, '-' or '_'); the default for null or unknown names. */
    public static PrintTheme getTheme(String name) {
        if (name != null) {
            String n = name.trim().toUpperCase(Locale.ROOT).replace('-', '_');
            for (PrintTheme t : values()) {
                if (t.name().equals(n)) {
                    return t;
                }
            }
        }
        return getDefault();
    }

    public static List<String> getAllThemes() {
        List<String> names = new ArrayList<>();
        for (PrintTheme t : values()) {
            names.add(t.toString());
        }
        return names;
    }

    public static List<String> getAsciiThemes() {
        List<String> names = new ArrayList<>();
        for (PrintTheme t : values()) {
            if (t.ascii) {
                names.add(t.toString());
            }
        }
        return names;
    }
}
