package oracle.dbtools.extension.project.core.utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.OpenOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Map;

import oracle.dbtools.common.utils.FileUtils;
import oracle.dbtools.extension.project.core.exceptions.CreateFileException;
import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;
import oracle.dbtools.util.Pair;

/**
 * File helpers of the project command: finding the project root (the nearest folder, from a start
 * folder upward, holding .dbtools/project.config.json), reading classpath templates and writing
 * files from them.
 */
public class ProjectFileUtils {

    /** Folder, under a project root, holding the project's configuration. */
    public static final String CONFIG_DIR = ".dbtools";
    /** The file whose presence marks a project root. */
    public static final String CONFIG_FILE = "project.config.json";

    private ProjectFileUtils() {
    }

    /**
     * The project root enclosing the shell's current working directory, or null outside a
     * project.
     */
    public static String findProjectRoot(ScriptRunnerContext ctx) {
        return findProjectRoot(FileUtils.getCWD(ctx));
    }

    /**
     * Looks from the given folder upward for a folder holding .dbtools/project.config.json and
     * returns it, or null when none is found (or the start is null).
     */
    public static String findProjectRoot(String start) {
        Path root = getCurrentWorkingProjectRoot(start);
        return root == null ? null : root.toString();
    }

    /**
     * The project root enclosing the given working directory as a path, or null outside a
     * project.
     */
    public static Path getCurrentWorkingProjectRoot(String cwd) {
        if (cwd == null || cwd.isEmpty()) {
            return null;
        }
        // A leading ~ is expanded before resolving, so ~/proj finds the same root as the absolute
        // path would.
        Path dir = Paths.get(expandTilde(cwd)).toAbsolutePath().normalize();
        while (dir != null) {
            // Only a regular file counts; a folder named project.config.json does not mark a root.
            if (Files.isRegularFile(dir.resolve(CONFIG_DIR).resolve(CONFIG_FILE))) {
                return dir;
            }
            // getParent gives null above the file-system root, which ends the walk.
            dir = dir.getParent();
        }
        return null;
    }

    /**
     * Reads a classpath resource (a path such as "export/filters/ddl.filters", separators turned
     * into '/') as UTF-8 text.
     */
    public static String getResourcesFileContent(Path resource) throws IOException {
        // Class loader resource names use '/' and no leading slash, e.g. \export\x on Windows
        // becomes export/x.
        String name = resource.toString().replace(File.separatorChar, '/');
        if (name.startsWith("/")) {
            name = name.substring(1);
        }
        ClassLoader loader = ProjectFileUtils.class.getClassLoader();
        try (InputStream in = loader.getResourceAsStream(name)) {
            if (in == null) {
                // A missing resource is reported by its resolved name.
                throw new FileNotFoundException(name);
            }
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    public static Pair<Path, String> createFileWithContent(Path file, String content) throws CreateFileException {
        return createFileWithContent(file, content, null);
    }

    public static Pair<Path, String> createFileWithContent(Path file, String content, Map<String, String> replaceStrings)
            throws CreateFileException {
        return createFileWithContent(file, content, replaceStrings, new OpenOption[0]);
    }

    /**
     * Replaces each key of replaceStrings (plain text, not a pattern) with its value, creates the
     * missing parent folders and writes the text to the file. With no open options the file is
     * created or overwritten. Returns the file and the text written; a write failure becomes a
     * CreateFileException carrying the file.
     */
    public static Pair<Path, String> createFileWithContent(Path file, String content, Map<String, String> replaceStrings,
            OpenOption... options) throws CreateFileException {
        // Null content writes an empty file.
        String text = content == null ? "" : content;
        if (replaceStrings != null) {
            for (Map.Entry<String, String> e : replaceStrings.entrySet()) {
                if (e.getKey() != null) {
                    // Replacements run in the map's iteration order, so text introduced by one
                    // value can be replaced again by a later key; a null value removes the key.
                    text = text.replace(e.getKey(), e.getValue() == null ? "" : e.getValue());
                }
            }
        }
        try {
            // The absolute path is used so that even a bare file name has a parent folder to
            // create.
            Path parent = file.toAbsolutePath().getParent();
            if (parent != null) {
                Files.createDirectories(parent);
            }
            // With no options Files.writeString creates or truncates the file; passing CREATE_NEW
            // instead makes an existing file an error.
            Files.writeString(file, text, StandardCharsets.UTF_8, options == null ? new OpenOption[0] : options);
        } catch (IOException e) {
            throw new CreateFileException("Error creating file " + file + ": " + e.getMessage(), file, e);
        }
        return new Pair<>(file, text);
    }

    /**
     * Deletes a file, or a folder with everything in it. A missing file is ignored.
     */
    public static void recursiveDelete(File file) {
        if (file == null || !file.exists()) {
            return;
        }
        // listFiles gives null for a plain file or an unreadable folder, so those go straight to
        // the delete.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                recursiveDelete(child);
            }
        }
        // A folder is deleted only after its children; if any child remains, this delete leaves
        // the folder in place.
        file.delete();
    }

    /**
     * Replaces a leading "~" with the user's home folder; other paths are returned unchanged.
     */
    public static String expandTilde(String path) {
        if (path != null && path.startsWith("~")) {
            // Only the tilde is replaced, so ~/proj becomes the home folder followed by /proj.
            return System.getProperty("user.home") + path.substring(1);
        }
        return path;
    }

    /**
     * Replaces every character that is not a letter, digit, '.', '-' or '_' with '_', so the name
     * is safe on every file system.
     */
    public static String sanitizeFileName(String name) {
        if (name == null) {
            return null;
        }
        // Surrounding blanks are trimmed first, then each other character becomes one '_', e.g.
        // "my table.sql" gives "my_table.sql"; non-ASCII letters are replaced as well.
        return name.trim().replaceAll("[^A-Za-z0-9._-]", "_");
    }

    /**
     * Adds the extension (given with its dot, e.g. ".sql") unless the name already ends with it,
     * ignoring case.
     */
    public static String addExtensionIfDoesNotExist(String name, String extension) {
        if (name == null || extension == null) {
            return name;
        }
        // The comparison is in lower case, so NAME.SQL with ".sql" is returned unchanged.
        if (name.toLowerCase().endsWith(extension.toLowerCase())) {
            return name;
        }
        return name + extension;
    }
}
