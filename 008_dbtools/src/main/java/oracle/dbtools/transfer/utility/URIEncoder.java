package oracle.dbtools.transfer.utility;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;

/**
 * Turns a URL text that may hold spaces or non-ASCII characters into its encoded ASCII form.
 */
public final class URIEncoder {
    private URIEncoder() {
    }

    public static String toASCIIString(String url) {
        try {
            URL u = new URL(url);
            return new URI(u.getProtocol(), u.getUserInfo(), u.getHost(), u.getPort(), u.getPath(), u.getQuery(), u.getRef())
                    .toASCIIString();
        } catch (java.net.MalformedURLException | URISyntaxException e) {
            throw new IllegalArgumentException(url, e);
        }
    }
}
