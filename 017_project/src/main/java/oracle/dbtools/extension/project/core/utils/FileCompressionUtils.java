/*
 * Packs a folder tree into a zip or gzipped tar file, and unpacks zip, tgz and tar files into a
 * folder. compressFolder first collects and sorts every path. It then hands them to write, which
 * builds one entry per path, either a zip entry or one from tarEntry, and copies each file's bytes
 * into it. decompressFile picks a reader from the file name and passes it to extract, which
 * refuses any entry that normalizes to a path outside the destination.
 */
package oracle.dbtools.extension.project.core.utils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.apache.commons.compress.archivers.ArchiveEntry;
import org.apache.commons.compress.archivers.ArchiveInputStream;
import org.apache.commons.compress.archivers.ArchiveOutputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveEntry;
import org.apache.commons.compress.archivers.tar.TarArchiveInputStream;
import org.apache.commons.compress.archivers.tar.TarArchiveOutputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveInputStream;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorInputStream;
import org.apache.commons.compress.compressors.gzip.GzipCompressorOutputStream;

/**
 * Packs a folder into a zip or a gzipped tar (tgz) archive, and unpacks such an archive. Entry
 * names are relative to the packed folder and use '/' separators.
 */
public class FileCompressionUtils {

    private FileCompressionUtils() {
    }

    /**
     * Writes every file and folder under source into destinationDir/name.format (format "zip" or
     * "tgz"), creating destinationDir when missing and replacing an existing archive.
     */
    public static Path compressFolder(Path source, Path destinationDir, String name, String format) throws IOException {
        if (!Files.isDirectory(source)) {
            throw new IOException("Folder not found: " + source);
        }
        Files.createDirectories(destinationDir);
        // The extension is the format text as given, so "tgz" gives name.tgz and "tar.gz" gives
        // name.tar.gz. The format itself is checked only after this file has been opened.
        Path archive = destinationDir.resolve(name + "." + format);
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(source)) {
            // The root gets no entry of its own. Path order puts each folder before the paths
            // beneath it. Collecting the list closes the walk before any writing starts.
            paths = walk.filter(p -> !p.equals(source)).sorted().collect(Collectors.toList());
        }
        try (OutputStream out = new BufferedOutputStream(Files.newOutputStream(archive))) {
            if ("zip".equalsIgnoreCase(format)) {
                try (ZipArchiveOutputStream zip = new ZipArchiveOutputStream(out)) {
                    write(zip, source, paths, true);
                }
            } else if ("tgz".equalsIgnoreCase(format) || "tar.gz".equalsIgnoreCase(format)) {
                try (TarArchiveOutputStream tar = new TarArchiveOutputStream(new GzipCompressorOutputStream(out))) {
                    // POSIX (PAX) headers allow names longer than a plain tar header's 100
                    // characters and entries of 8 GiB or more.
                    tar.setLongFileMode(TarArchiveOutputStream.LONGFILE_POSIX);
                    tar.setBigNumberMode(TarArchiveOutputStream.BIGNUMBER_POSIX);
                    write(tar, source, paths, false);
                }
            } else {
                throw new IOException("Unsupported archive format: " + format);
            }
        } catch (IOException e) {
            // Any failure, an unsupported format included, removes the empty or partly written
            // archive before rethrowing.
            Files.deleteIfExists(archive);
            throw e;
        }
        return archive;
    }

    /**
     * The zip flag must match the stream's kind: it picks the entry class, and the unchecked cast
     * does not check it.
     */
    private static <E extends ArchiveEntry> void write(ArchiveOutputStream<E> out, Path source, List<Path> paths, boolean zip)
            throws IOException {
        for (Path p : paths) {
            // Names are made relative with '/' separators on every platform. A folder's name gets
            // a trailing '/' to mark it as a folder entry, so source/a/b becomes "a/b/".
            String entryName = source.relativize(p).toString().replace('\\', '/');
            boolean dir = Files.isDirectory(p);
            if (dir) {
                entryName += "/";
            }
            @SuppressWarnings("unchecked")
            E entry = (E) (zip ? new ZipArchiveEntry(p.toFile(), entryName) : tarEntry(p, entryName, dir));
            out.putArchiveEntry(entry);
            if (!dir) {
                Files.copy(p, out);
            }
            out.closeArchiveEntry();
        }
        // finish writes the archive's closing records; the caller's try-with-resources then closes
        // the stream and, for tgz, the gzip layer.
        out.finish();
    }

    /** A plain tar entry: name, size and modification time only. */
    private static TarArchiveEntry tarEntry(Path p, String entryName, boolean dir) throws IOException {
        TarArchiveEntry entry = new TarArchiveEntry(entryName);
        if (!dir) {
            // Only files get a byte count, and the bytes copied in write must add up to it; a
            // folder keeps the default size.
            entry.setSize(Files.size(p));
        }
        entry.setModTime(Files.getLastModifiedTime(p).toMillis());
        return entry;
    }

    /**
     * Unpacks a zip, tgz (tar.gz) or tar archive into destinationDir. Entries that would land
     * outside destinationDir are refused.
     */
    public static void decompressFile(Path archive, Path destinationDir) throws IOException {
        // The reader is chosen from the lower-cased file name only, so ARCHIVE.ZIP works. The
        // destination is created before that check.
        String lower = archive.getFileName().toString().toLowerCase();
        Files.createDirectories(destinationDir);
        try (InputStream in = new BufferedInputStream(Files.newInputStream(archive))) {
            if (lower.endsWith(".zip")) {
                try (ZipArchiveInputStream zip = new ZipArchiveInputStream(in)) {
                    extract(zip, destinationDir);
                }
            } else if (lower.endsWith(".tgz") || lower.endsWith(".tar.gz")) {
                try (TarArchiveInputStream tar = new TarArchiveInputStream(new GzipCompressorInputStream(in))) {
                    extract(tar, destinationDir);
                }
            } else if (lower.endsWith(".tar")) {
                try (TarArchiveInputStream tar = new TarArchiveInputStream(in)) {
                    extract(tar, destinationDir);
                }
            } else {
                throw new IOException("Unsupported archive format: " + archive.getFileName());
            }
        }
    }

    private static void extract(ArchiveInputStream<? extends ArchiveEntry> in, Path destinationDir) throws IOException {
        // Base and targets are both absolute and normalized, so startsWith compares like with
        // like. For example, "../x" under /out becomes /x and aborts extraction; entries already
        // written stay.
        Path base = destinationDir.toAbsolutePath().normalize();
        ArchiveEntry entry;
        while ((entry = in.getNextEntry()) != null) {
            Path target = base.resolve(entry.getName()).normalize();
            if (!target.startsWith(base)) {
                throw new IOException("Archive entry outside the target folder: " + entry.getName());
            }
            if (entry.isDirectory()) {
                Files.createDirectories(target);
            } else {
                // Parents are created per file because an archive need not list folder entries
                // before its files.
                Files.createDirectories(target.getParent());
                Files.copy(in, target, java.nio.file.StandardCopyOption.REPLACE_EXISTING);
            }
        }
    }
}
