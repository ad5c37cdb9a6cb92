// Stand-in for the maker's storage cloud client library: the reply to a request.
package oracle.cloudstorage.api;

import oracle.cloudstorage.api.header.Header;
import oracle.cloudstorage.api.http.Status;

public interface IReply {
    Status getStatus();

    boolean isSuccessful();

    String getHeader(String name);

    default String getHeader(Header header) {
        return getHeader(header.getName());
    }

    /** The status line and, on failure, the body's text. */
    String getMessage();
}
