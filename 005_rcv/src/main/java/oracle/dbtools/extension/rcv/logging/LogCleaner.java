package oracle.dbtools.extension.rcv.logging;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Keeps log directories small: old log files are deleted or moved into a zip file, the newest ones
 * are kept.
 */
public class LogCleaner {

    private LogCleaner() {
    }

    /**
     * Deletes all but the newest {@code keep} files named "&lt;prefix&gt;.*.log" in the directory.
     */
    public static void cleanLogFiles(String directory, String prefix, int keep) {
        // The dot after the prefix means "app" matches "app.1.log" but not "app2.log". A failed
        // delete is not reported.
        for (File file : oldFiles(directory, name -> name.startsWith(prefix + ".") && name.endsWith(".log"), keep)) {
            file.delete();
        }
    }

    /**
     * Moves all but the newest {@code keep} files named "&lt;prefix&gt;*.log" into the zip file.
     */
    public static void compressLogs(String directory, String prefix, int keep, String zipFile) throws IOException {
        compressLogs(directory, prefix, "log", keep, zipFile);
    }

    /**
     * Moves all but the newest {@code keep} files named "&lt;prefix&gt;*.&lt;extension&gt;" into the zip
     * file; nothing is written when there is nothing to move.
     */
    public static void compressLogs(String directory, String prefix, String extension, int keep, String zipFile)
            throws IOException {
        // Unlike cleanLogFiles, no dot follows the prefix here, so "app" also matches "app2.log".
        List<File> old = oldFiles(directory, name -> name.startsWith(prefix) && name.endsWith("." + extension), keep);
        if (old.isEmpty()) {
            return;
        }
        // The zip file is created or overwritten, never appended to, so all files to move must go
        // in this one call.
        Path zipPath = Paths.get(zipFile);
        try (OutputStream out = Files.newOutputStream(zipPath); ZipOutputStream zip = new ZipOutputStream(out)) {
            for (File file : old) {
                zip.putNextEntry(new ZipEntry(file.getName()));
                Files.copy(file.toPath(), zip);
                zip.closeEntry();
            }
        }
        // Originals are deleted only after the zip has been closed. An error while writing it
        // leaves every file in place.
        for (File file : old) {
            Files.deleteIfExists(file.toPath());
        }
    }

    private static List<File> oldFiles(String directory, java.util.function.Predicate<String> nameFilter, int keep) {
        if (directory == null) {
            return new ArrayList<>();
        }
        File[] files = new File(directory).listFiles(f -> f.isFile() && nameFilter.test(f.getName()));
        // A missing or unreadable directory (listFiles gives null), or no more than keep files,
        // means nothing is old.
        if (files == null || files.length <= keep) {
            return new ArrayList<>();
        }
        List<File> sorted = new ArrayList<>(Arrays.asList(files));
        // Files are sorted newest first. Equal times fall back to descending name, so the kept set
        // is the same on every run.
        sorted.sort(Comparator.comparingLong(File::lastModified).reversed().thenComparing(File::getName, Comparator.reverseOrder()));
        // A negative keep counts as 0, so every matching file is old. E.g. 5 files with keep 2:
        // the 3 oldest are returned.
        return new ArrayList<>(sorted.subList(Math.max(keep, 0), sorted.size()));
    }
}
