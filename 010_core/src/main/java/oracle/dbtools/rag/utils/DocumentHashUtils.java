package oracle.dbtools.rag.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;

/// <p> Document hashes
///
/// The content hash stored with every ingested segment as ```file_hash```: it is how a second
/// ingest of the same file is recognised and how a file's vectors are deleted.
public final class DocumentHashUtils {
    private DocumentHashUtils() {}

    /// The SHA-256 of the file's bytes as 64 lower-case hex digits.
    public static String computeSha256(Path file) throws IOException {
        MessageDigest digest;
        try {
            digest = MessageDigest.getInstance("SHA-256");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
        byte[] buffer = new byte[64 * 1024];
        try (InputStream in = Files.newInputStream(file)) {
            int n;
            while ((n = in.read(buffer)) > 0) {
                digest.update(buffer, 0, n);
            }
        }
        return HexFormat.of().formatHex(digest.digest());
    }
}
