package oracle.dbtools.common.utils;

import java.io.IOException;
import java.io.InputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;

public final class ResourceUtils {

    private ResourceUtils() {
        // prevent instantiation
    }

    /**
     * Converts a resource URL into a real filesystem path.
     *
     * - If the URL is a file: URL, returns its native path directly.
     * - Otherwise (e.g. jar:, code-source, http, etc.), it creates
     *   a temporary copy of the resource and returns that path.
     *
     * @param url Resource URL
     * @param tempPrefix Prefix used for the temp file name
     * @return Path to a real file on disk
     */
    public static Path toRealPath(URL url, String tempPrefix)
            throws URISyntaxException, IOException {

        if (url == null) {
            throw new IllegalArgumentException("Resource URL is null");
        }

        // file: URLs map straight to their path. Nothing is copied, and nothing needs deleting
        // afterwards.
        if ("file".equalsIgnoreCase(url.getProtocol())) {
            // Already a real filesystem path
            return Path.of(url.toURI());
        }

        // Code-source / jar resources must be copied to a temporary file
        try (InputStream in = url.openStream()) {
            // The copy always gets a ".zip" suffix whatever the resource holds. It is not deleted
            // here, so the caller owns the file.
            Path temp = Files.createTempFile(tempPrefix, ".zip");
            // createTempFile has already created the empty file. Without REPLACE_EXISTING the copy
            // would throw FileAlreadyExistsException.
            Files.copy(in, temp, StandardCopyOption.REPLACE_EXISTING);
            return temp;
        }
    }
}
