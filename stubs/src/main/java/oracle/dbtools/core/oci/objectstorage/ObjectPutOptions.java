// Stand-in for the maker's OCI client library: options of a PutObject call.
package oracle.dbtools.core.oci.objectstorage;

import java.nio.file.Path;

public final class ObjectPutOptions {
    final String namespace, bucketName;
    final Path filePath;
    final String cacheControl, contentDisposition, contentEncoding, contentLanguage, contentMD5, contentType, eTag, objectName,
            opcClientRequestId, checksumContent;
    final boolean noOverwrite;
    final ObjectDetails.ChecksumAlgorithm checksumAlgorithm;
    final ObjectDetails.StorageTier storageTier;

    private ObjectPutOptions(Builder b) {
        namespace = b.namespace;
        bucketName = b.bucketName;
        filePath = b.filePath;
        cacheControl = b.cacheControl;
        contentDisposition = b.contentDisposition;
        contentEncoding = b.contentEncoding;
        contentLanguage = b.contentLanguage;
        contentMD5 = b.contentMD5;
        contentType = b.contentType;
        eTag = b.eTag;
        objectName = b.objectName != null && !b.objectName.isEmpty() ? b.objectName
                : (b.filePath != null ? b.filePath.getFileName().toString() : null);
        opcClientRequestId = b.opcClientRequestId;
        noOverwrite = b.noOverwrite;
        checksumAlgorithm = b.checksumAlgorithm;
        checksumContent = b.checksumContent;
        storageTier = b.storageTier;
    }

    public static Builder builder(String namespace, String bucketName, Path filePath) {
        return new Builder(namespace, bucketName, filePath);
    }

    public String getObjectName() {
        return objectName;
    }

    public static final class Builder {
        private final String namespace, bucketName;
        private final Path filePath;
        private String cacheControl, contentDisposition, contentEncoding, contentLanguage, contentMD5, contentType, eTag, objectName,
                opcClientRequestId, checksumContent;
        private boolean noOverwrite;
        private ObjectDetails.ChecksumAlgorithm checksumAlgorithm;
        private ObjectDetails.StorageTier storageTier;

        private Builder(String namespace, String bucketName, Path filePath) {
            this.namespace = namespace;
            this.bucketName = bucketName;
            this.filePath = filePath;
        }

        public Builder cacheControl(String v) { cacheControl = v; return this; }
        public Builder contentDisposition(String v) { contentDisposition = v; return this; }
        public Builder contentEncoding(String v) { contentEncoding = v; return this; }
        public Builder contentLanguage(String v) { contentLanguage = v; return this; }
        public Builder contentMD5(String v) { contentMD5 = v; return this; }
        public Builder contentType(String v) { contentType = v; return this; }
        /** Only replace the object when its ETag matches (if-match). */
        public Builder eTag(String v) { eTag = v; return this; }
        /** The object's name; the file's name when not given. */
        public Builder objectName(String v) { objectName = v; return this; }
        public Builder opcClientRequestId(String v) { opcClientRequestId = v; return this; }
        /** Fail when the object exists (if-none-match: *). */
        public Builder noOverwrite(boolean v) { noOverwrite = v; return this; }
        public Builder checksumAlgorithm(ObjectDetails.ChecksumAlgorithm v) { checksumAlgorithm = v; return this; }
        public Builder checksumContent(String v) { checksumContent = v; return this; }
        public Builder storageTier(ObjectDetails.StorageTier v) { storageTier = v; return this; }

        public ObjectPutOptions build() {
            return new ObjectPutOptions(this);
        }
    }
}
