// Stand-in for the maker's OCI client library: options of a DeleteObject call.
package oracle.dbtools.core.oci.objectstorage;

public final class ObjectDeleteOptions {
    final String namespace, bucketName, objectName, eTag;

    private ObjectDeleteOptions(Builder b) {
        namespace = b.namespace;
        bucketName = b.bucketName;
        objectName = b.objectName;
        eTag = b.eTag;
    }

    public static Builder builder(String namespace, String bucketName, String objectName) {
        return new Builder(namespace, bucketName, objectName);
    }

    public static final class Builder {
        private final String namespace, bucketName, objectName;
        private String eTag;

        private Builder(String namespace, String bucketName, String objectName) {
            this.namespace = namespace;
            this.bucketName = bucketName;
            this.objectName = objectName;
        }

        /** Only delete the object when its ETag matches (if-match). */
        public Builder eTag(String eTag) {
            this.eTag = eTag;
            return this;
        }

        public ObjectDeleteOptions build() {
            return new ObjectDeleteOptions(this);
        }
    }
}
