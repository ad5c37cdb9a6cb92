// Stand-in for the rule engine utilities' file helpers.
package oracle.arbori.util;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

/** Reading and writing text files and class path resources. */
public class IO {
    private IO() {
    }

    public static String readFile(String path) throws IOException {
        return new String(Files.readAllBytes(Paths.get(path)), StandardCharsets.UTF_8);
    }

    /** A class path resource, relative to the class unless it starts with "/". */
    public static String readFile(Class<?> c, String name) throws IOException {
        try (InputStream is = c.getResourceAsStream(name)) {
            if (is == null) {
                throw new IOException("Resource not found: " + name);
            }
            return new String(is.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Writes the content to folder/name+extension, creating folders as needed.
     *
     * @return the file written, or null when the content is empty (nothing is written)
     */
    public static File save(String folder, String name, String extension, String content) throws IOException {
        if (content == null || content.isEmpty()) {
            return null;
        }
        Path p = Paths.get(folder, name + extension);
        if (p.getParent() != null) {
            Files.createDirectories(p.getParent());
        }
        Files.write(p, content.getBytes(StandardCharsets.UTF_8));
        return p.toFile();
    }

    /** The files under the folder (any depth) with one of the extensions, sorted by path. */
    public static List<File> visitor4Directory(String folder, String[] extensions) throws IOException {
        Path root = Paths.get(folder);
        if (!Files.isDirectory(root)) {
            return new ArrayList<>();
        }
        try (Stream<Path> walk = Files.walk(root)) {
            return walk.filter(Files::isRegularFile).filter(p -> {
                String n = p.getFileName().toString();
                int i = n.lastIndexOf('.');
                if (i < 0) {
                    return false;
                }
                String ext = n.substring(i + 1);
                for (String e : extensions) {
                    if (e.equalsIgnoreCase(ext)) {
                        return true;
                    }
                }
                return false;
            }).sorted().map(Path::toFile).collect(Collectors.toList());
        }
    }
}
