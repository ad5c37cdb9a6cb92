// Stand-in for the maker's OCI client library: result of a GetObject call.
package oracle.dbtools.core.oci.objectstorage;

import java.nio.file.Path;

public class ObjectGetResult {
    private final int statusCode;
    private final String eTag;
    private final Path filePath;

    public ObjectGetResult(int statusCode, String eTag, Path filePath) {
        this.statusCode = statusCode;
        this.eTag = eTag;
        this.filePath = filePath;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getETag() {
        return eTag;
    }

    /** The file written, or null when nothing was downloaded. */
    public Path getFilePath() {
        return filePath;
    }
}
