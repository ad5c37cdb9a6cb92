/*
 * Reads, copies, checks and sets POSIX permission bits on files through java.nio.
 * getUnixFilePermissions and hasPermission first check that the file store supports the POSIX
 * attribute view, then read the link itself rather than its target. The setters call
 * Files.setPosixFilePermissions directly. is600 and set600 check for and assign owner read-write
 * only, the mode held by UnixFilePermissionMode.MODE_600.
 */
package oracle.dbtools.extension.rcv.utils;

import java.io.IOException;
import java.nio.file.FileStore;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.attribute.PosixFileAttributeView;
import java.nio.file.attribute.PosixFilePermission;
import java.nio.file.attribute.PosixFilePermissions;
import java.util.Set;

public final class FilePermissions {
    private FilePermissions() {
    }

    /**
     * Copies the source's permission set onto the destination; a null path on either side makes it
     * do nothing.
     */
    public static void syncUnixFilePermissions(Path sourcePath, Path destinationPath) throws IOException {
        if ((sourcePath != null) && (destinationPath != null)) {
            setUnixFilePermissions(destinationPath, getUnixFilePermissions(sourcePath));
        }
    }

    public static Set<PosixFilePermission> getUnixFilePermissions(Path path) throws IOException {
        FileStore store = Files.getFileStore(path);
        if (store.supportsFileAttributeView(PosixFileAttributeView.class)) {
            return Files.getPosixFilePermissions(path, LinkOption.NOFOLLOW_LINKS);
        } else {
            throw new UnsupportedOperationException("File system does not support POSIX file attributes");
        }
    }

    public static void setUnixFilePermissions(Path path, Set<PosixFilePermission> permissions) throws IOException {
        Files.setPosixFilePermissions(path, permissions);
    }

    /**
     * Returns false for a null path, for a store without POSIX attributes, or for any set other
     * than exactly rw-------, so modes 0400 and 0640 both give false.
     */
    public static boolean is600(String path) throws IOException {
        if (path == null) {
            return false;
        }

        return hasPermission(Paths.get(path), UnixFilePermissionMode.MODE_600);
    }

    /**
     * Replaces whatever bits were there with rw-------, owner read and write only.
     */
    public static void set600(Path path) throws IOException {
        set(path, perms("rw-------"));
    }

    public static void set600(String path) throws IOException {
        set600(Path.of(path));
    }

    private static void set(Path path, Set<PosixFilePermission> permissions) throws IOException {
        Files.setPosixFilePermissions(path, permissions);
    }

    private static Set<PosixFilePermission> perms(String symbolic) {
        return PosixFilePermissions.fromString(symbolic);
    }

    private static boolean hasPermission(Path path, UnixFilePermissionMode mode) throws IOException {
        FileStore store = Files.getFileStore(path);
        if (store.supportsFileAttributeView(PosixFileAttributeView.class)) {
            Set<PosixFilePermission> actual = Files.getPosixFilePermissions(path, LinkOption.NOFOLLOW_LINKS);
            Set<PosixFilePermission> expected = PosixFilePermissions.fromString(mode.getSymbolic());
            return actual.equals(expected);
        }

        return false;
    }

    public enum UnixFilePermissionMode {
        /**
         * 0600 is a Java octal literal, 384 in decimal, matching rw-------.
         */
        MODE_600(0600, "rw-------");

        private final int octalMode;
        private final String symbolic;

        UnixFilePermissionMode(int octalMode, String symbolic) {
            this.octalMode = octalMode;
            this.symbolic = symbolic;
        }

        public int getOctalMode() {
            return octalMode;
        }

        public String getSymbolic() {
            return symbolic;
        }
    }
}
