// Stand-in for the maker's directory walker (oracle.dbtools.util.Directory); kept in 021 because it takes a ScriptExecutor.
package oracle.dbtools.util;

import java.io.IOException;
import java.nio.file.FileVisitOption;
import java.nio.file.FileVisitResult;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.SimpleFileVisitor;
import java.nio.file.attribute.BasicFileAttributes;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;

import oracle.dbtools.raptor.newscriptrunner.ScriptExecutor;

/**
 * Lists the files of a folder tree.
 */
public final class Directory {
    private Directory() {
    }

    /**
     * The paths of the regular files in {@code folder} and at most {@code walkDepth} folders below it whose
     * extension (without the dot, any case) is one of {@code extensions}; all files when
     * {@code extensions} is null or empty. The walk stops early when the executor is
     * interrupted. A folder that does not exist has no listing: NullPointerException, which
     * callers report as a missing directory.
     */
    public static List<String> visitor4Directory(String folder, String[] extensions, ScriptExecutor se, int walkDepth)
            throws IOException {
        final List<String> files = new ArrayList<>();
        final Path root = Paths.get(folder);
        // The path itself is the message, so the caller can name it in its report.
        if (!Files.exists(root)) {
            throw new NullPointerException(folder);
        }
        // A path naming a single file lists just that file when its extension matches; walkDepth
        // plays no part.
        if (!Files.isDirectory(root)) {
            if (Files.isRegularFile(root) && matches(root, extensions)) {
                files.add(root.toString());
            }
            return files;
        }
        // walkFileTree counts the root as depth 0 and its files as depth 1, so walkDepth 0 needs 1
        // here to list the folder's own files. Negative or MAX_VALUE means no limit; MAX_VALUE is
        // caught first because adding 1 would overflow. FOLLOW_LINKS walks linked folders, and a
        // link loop ends in visitFileFailed.
        Files.walkFileTree(root, EnumSet.of(FileVisitOption.FOLLOW_LINKS), walkDepth < 0 || walkDepth == Integer.MAX_VALUE ? Integer.MAX_VALUE : walkDepth + 1,
                new SimpleFileVisitor<Path>() {
                    @Override
                    public FileVisitResult visitFile(Path file, BasicFileAttributes attrs) {
                        // Checked once per file. Files found before the interrupt are still
                        // returned.
                        if (se != null && se.getInterrupted()) {
                            return FileVisitResult.TERMINATE;
                        }
                        if (attrs.isRegularFile() && matches(file, extensions)) {
                            files.add(file.toString());
                        }
                        return FileVisitResult.CONTINUE;
                    }

                    @Override
                    public FileVisitResult visitFileFailed(Path file, IOException exc) {
                        // Unreadable entries are logged and skipped rather than ending the walk.
                        Logger.fine(Directory.class, file + ": " + exc.getLocalizedMessage());
                        return FileVisitResult.CONTINUE;
                    }
                });
        return files;
    }

    private static boolean matches(Path file, String[] extensions) {
        if (extensions == null || extensions.length == 0) {
            return true;
        }
        final String name = file.getFileName().toString().toLowerCase(Locale.ROOT);
        for (String ext : extensions) {
            if (ext == null) {
                continue;
            }
            String e = ext.toLowerCase(Locale.ROOT);
            // "*.sql", ".sql" and "sql" all become ".sql", matched as a suffix of the lower-cased
            // name.
            if (e.startsWith("*")) {
                e = e.substring(1);
            }
            if (!e.startsWith(".")) {
                e = "." + e;
            }
            if (name.endsWith(e)) {
                return true;
            }
        }
        return false;
    }
}
