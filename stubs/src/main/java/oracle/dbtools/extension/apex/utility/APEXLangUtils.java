// Stand-in for the maker's APEX extension: checks on APEXlang source folders.
package oracle.dbtools.extension.apex.utility;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Stream;

public final class APEXLangUtils {

    private static final Pattern MMD_VERSION = Pattern.compile("(?im)^\\s*mmd[_-]?version\\s*[:=]\\s*\"?([0-9][0-9.]*)");

    private APEXLangUtils() {
    }

    /** Throws IllegalArgumentException unless the path is an existing folder. */
    public static void validateApexLangSourcePath(Path sourcePath) {
        if (sourcePath == null || !Files.isDirectory(sourcePath)) {
            throw new IllegalArgumentException("APEXlang source folder not found: " + sourcePath);
        }
    }

    /**
     * The MMD version declared by a file of the source folder (a line "mmdVersion: 1.2"), or the
     * given default when none declares one.
     */
    public static String findMmdVersion(Path sourcePath, String defaultVersion) throws IOException {
        if (sourcePath == null || !Files.isDirectory(sourcePath)) {
            return defaultVersion;
        }
        try (Stream<Path> files = Files.walk(sourcePath)) {
            for (Path f : (Iterable<Path>) files.filter(Files::isRegularFile)::iterator) {
                Matcher m = MMD_VERSION.matcher(Files.readString(f));
                if (m.find()) {
                    return m.group(1);
                }
            }
        } catch (java.nio.charset.MalformedInputException e) {
            return defaultVersion;
        }
        return defaultVersion;
    }
}
