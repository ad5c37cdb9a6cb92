// Stand-in for the maker's storage cloud client library: an HTTP status.
package oracle.cloudstorage.api.http;

public final class Status {
    public static final Status OK = new Status(200, "OK");
    public static final Status UNAUTHORIZED = new Status(401, "Unauthorized");
    public static final Status NOT_FOUND = new Status(404, "Not Found");

    private final int statusCode;
    private final String reasonPhrase;

    private Status(int statusCode, String reasonPhrase) {
        this.statusCode = statusCode;
        this.reasonPhrase = reasonPhrase;
    }

    public static Status of(int statusCode, String reasonPhrase) {
        return new Status(statusCode, reasonPhrase);
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getReasonPhrase() {
        return reasonPhrase;
    }

    public boolean isSuccessful() {
        return statusCode >= 200 && statusCode < 300;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Status && ((Status) o).statusCode == statusCode;
    }

    @Override
    public int hashCode() {
        return statusCode;
    }

    @Override
    public String toString() {
        return statusCode + " " + reasonPhrase;
    }
}
