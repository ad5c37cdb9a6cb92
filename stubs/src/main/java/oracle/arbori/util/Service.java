// Stand-in for the rule engine utilities' general helpers.
package oracle.arbori.util;

import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

/** Reading files and resources, packing int pairs into longs, name and padding helpers. */
public class Service {
    private Service() {
    }

    /** Text of a class path resource, looked up relative to the class (absolute when it starts with "/"). */
    public static String readFile(Class<?> c, String name) throws IOException {
        try (InputStream is = c.getResourceAsStream(name)) {
            if (is == null) {
                throw new IOException("Resource not found: " + name);
            }
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static String readFile(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    /** Packs two ints into a long, x in the high half; ordering by the long orders by x then y. */
    public static long lPair(int x, int y) {
        return ((long) x << 32) | (y & 0xffffffffL);
    }

    public static int lX(long pair) {
        return (int) (pair >> 32);
    }

    public static int lY(long pair) {
        return (int) pair;
    }

    public static String handleMixedCase(String name) {
        return DbObjNames.handleMixedCase(name);
    }

    /** The prefix followed by the filler repeated level times, e.g. identln(6, "", "*") is "******". */
    public static String identln(int level, String prefix, String filler) {
        StringBuilder ret = new StringBuilder(prefix == null ? "" : prefix);
        for (int i = 0; i < level; i++) {
            ret.append(filler);
        }
        return ret.toString();
    }

    /** The text padded on the right with blanks to the length (never cut). */
    public static String padln(String text, int length) {
        StringBuilder ret = new StringBuilder(text == null ? "" : text);
        while (ret.length() < length) {
            ret.append(' ');
        }
        return ret.toString();
    }
}
