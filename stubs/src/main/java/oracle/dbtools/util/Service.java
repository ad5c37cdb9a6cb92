// Stand-in for the maker's text/file utility class (oracle.dbtools.util.Service).
package oracle.dbtools.util;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

/**
 * Reading text files and resources, packing two ints into a long, and mapping character
 * offsets to line numbers.
 */
public final class Service {
    private Service() {
    }

    /** Reads a file as UTF-8 text; when no such file exists, a class path resource of the name. */
    public static String readFile(String fileName) throws IOException {
        Path p = Paths.get(fileName);
        if (Files.isRegularFile(p)) {
            return Files.readString(p, StandardCharsets.UTF_8);
        }
        String resource = fileName.startsWith("/") ? fileName.substring(1) : fileName;
        ClassLoader cl = Thread.currentThread().getContextClassLoader();
        InputStream in = cl != null ? cl.getResourceAsStream(resource) : null;
        if (in == null) {
            in = Service.class.getClassLoader().getResourceAsStream(resource);
        }
        if (in == null) {
            throw new FileNotFoundException(fileName);
        }
        try (InputStream is = in) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Reads a class path resource as UTF-8 text, found as {@link Class#getResourceAsStream}
     * finds it (a name without a leading slash is relative to the class's package).
     */
    public static String readFile(Class<?> c, String resource) throws IOException {
        InputStream in = c.getResourceAsStream(resource);
        if (in == null) {
            throw new FileNotFoundException(resource);
        }
        try (InputStream is = in) {
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Packs x (high half) and y (low half) into one long. */
    public static long lPair(int x, int y) {
        return ((long) x << 32) | (y & 0xFFFFFFFFL);
    }

    /** The high half packed by {@link #lPair}. */
    public static int lX(long pair) {
        return (int) (pair >> 32);
    }

    /** The low half packed by {@link #lPair}. */
    public static int lY(long pair) {
        return (int) pair;
    }

    /** The character offset at which each line of the text starts (line 0 at offset 0). */
    public static int[] lineMap(String text) {
        List<Integer> starts = new ArrayList<>();
        starts.add(0);
        for (int i = 0; i < text.length(); i++) {
            if (text.charAt(i) == '\n') {
                starts.add(i + 1);
            }
        }
        int[] map = new int[starts.size()];
        for (int i = 0; i < map.length; i++) {
            map[i] = starts.get(i);
        }
        return map;
    }

    /** The 0-based line holding the character offset. */
    public static int charPos2LineNo0(int[] lineMap, int pos) {
        int lo = 0;
        int hi = lineMap.length - 1;
        while (lo < hi) {
            int mid = (lo + hi + 1) >>> 1;
            if (lineMap[mid] <= pos) {
                lo = mid;
            } else {
                hi = mid - 1;
            }
        }
        return lo;
    }

    /** The character offset at which the 0-based line starts. */
    public static int lineNo2CharPos0(int[] lineMap, int line) {
        if (line < 0) {
            return 0;
        }
        return lineMap[Math.min(line, lineMap.length - 1)];
    }
}
