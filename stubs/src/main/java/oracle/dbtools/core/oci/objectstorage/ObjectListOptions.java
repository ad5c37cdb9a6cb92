// Stand-in for the maker's OCI client library: options of a ListObjects call.
package oracle.dbtools.core.oci.objectstorage;

public final class ObjectListOptions {
    final String namespace, bucketName, start, end, prefix, fields, opcClientRequestId;
    final Integer limit;
    final boolean all;

    private ObjectListOptions(Builder b) {
        namespace = b.namespace;
        bucketName = b.bucketName;
        start = b.start;
        end = b.end;
        prefix = b.prefix;
        fields = b.fields;
        limit = b.limit;
        all = b.all;
        opcClientRequestId = b.opcClientRequestId;
    }

    public static Builder builder(String namespace, String bucketName) {
        return new Builder(namespace, bucketName);
    }

    public static final class Builder {
        private final String namespace, bucketName;
        private String start, end, prefix, fields, opcClientRequestId;
        private Integer limit;
        private boolean all;

        private Builder(String namespace, String bucketName) {
            this.namespace = namespace;
            this.bucketName = bucketName;
        }

        /** Follow the pages until the listing is complete. */
        public Builder all(boolean v) { all = v; return this; }
        public Builder start(String v) { start = v; return this; }
        public Builder end(String v) { end = v; return this; }
        public Builder prefix(String v) { prefix = v; return this; }
        /** Comma-separated fields to return besides the name (size, etag, md5, timeCreated, ...). */
        public Builder fields(String v) { fields = v; return this; }
        public Builder limit(Integer v) { limit = v; return this; }
        public Builder opcClientRequestId(String v) { opcClientRequestId = v; return this; }

        public ObjectListOptions build() {
            return new ObjectListOptions(this);
        }
    }
}
