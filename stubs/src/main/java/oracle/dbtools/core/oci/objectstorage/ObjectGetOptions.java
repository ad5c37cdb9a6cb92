// Stand-in for the maker's OCI client library: options of a GetObject call.
package oracle.dbtools.core.oci.objectstorage;

import java.nio.file.Path;

public final class ObjectGetOptions {
    final String namespace, bucketName, objectName, eTag, avoidEtag;
    final Path filePath;

    private ObjectGetOptions(Builder b) {
        namespace = b.namespace;
        bucketName = b.bucketName;
        objectName = b.objectName;
        filePath = b.filePath;
        eTag = b.eTag;
        avoidEtag = b.avoidEtag;
    }

    public static Builder builder(String namespace, String bucketName, String objectName, Path filePath) {
        return new Builder(namespace, bucketName, objectName, filePath);
    }

    public static final class Builder {
        private final String namespace, bucketName, objectName;
        private final Path filePath;
        private String eTag, avoidEtag;

        private Builder(String namespace, String bucketName, String objectName, Path filePath) {
            this.namespace = namespace;
            this.bucketName = bucketName;
            this.objectName = objectName;
            this.filePath = filePath;
        }

        /** Only get the object when its ETag matches (if-match). */
        public Builder eTag(String eTag) {
            this.eTag = eTag;
            return this;
        }

        /** Do not get the object when its ETag matches (if-none-match). */
        public Builder avoidEtag(String avoidEtag) {
            this.avoidEtag = avoidEtag;
            return this;
        }

        public ObjectGetOptions build() {
            return new ObjectGetOptions(this);
        }
    }
}
