// Stand-in for the maker's storage cloud client library: request and reply header names.
package oracle.cloudstorage.api.header;

public final class Header {
    public static final Header eTag = new Header("ETag");
    public static final Header contentLength = new Header("Content-Length");
    public static final Header contentType = new Header("Content-Type");
    public static final Header dynamicLargeObjectManifest = new Header("X-Object-Manifest");
    public static final Header dynamicLargeObjectMd5 = new Header("X-Object-Meta-X-Object-Manifest-Md5");

    private final String name;

    private Header(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    /** The header with a value, for a request. */
    public Value provide(String value) {
        return new Value(name, value);
    }

    @Override
    public String toString() {
        return name;
    }

    public static final class Value {
        private final String name;
        private final String value;

        Value(String name, String value) {
            this.name = name;
            this.value = value;
        }

        public String getName() {
            return name;
        }

        public String getValue() {
            return value;
        }
    }
}
