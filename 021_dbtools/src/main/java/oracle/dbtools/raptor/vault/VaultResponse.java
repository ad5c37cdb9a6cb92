package oracle.dbtools.raptor.vault;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;

import com.fasterxml.jackson.jr.ob.JSON;

/**
 * The reply of one Vault HTTP request, read at once: the status code and the JSON body. For a
 * secret the values are under "data" (under "data.data" for a version 2 key/value engine).
 */
public class VaultResponse {
    private final String url;
    private final int responseCode;
    private final Map<String, Object> fullResponseData;

    /** Sends the request (if not yet sent) and reads the reply. */
    public VaultResponse(HttpURLConnection con) throws IOException {
        this.url = con.getURL().toString();
        // Reading the code sends the request if it was not yet sent.
        this.responseCode = con.getResponseCode();
        // From status 400 up the body comes from the error stream, which may be null; then the
        // body is empty.
        InputStream in = responseCode >= 400 ? con.getErrorStream() : con.getInputStream();
        Map<String, Object> body = null;
        if (in != null) {
            try (InputStream is = in) {
                String text = new String(is.readAllBytes(), StandardCharsets.UTF_8).trim();
                // Only a JSON object is parsed. An array, plain text or an empty body gives an
                // empty map; malformed JSON throws from the constructor.
                if (text.startsWith("{")) { //$NON-NLS-1$
                    body = JSON.std.mapFrom(text);
                }
            }
        }
        this.fullResponseData = body != null ? body : Collections.emptyMap();
        // Runs only after the body is read; the getters work from the fields kept here.
        con.disconnect();
    }

    /** The URL asked. */
    public String getURL() {
        return url;
    }

    public int getResponseCode() {
        return responseCode;
    }

    /** The whole JSON reply; empty when there was no body. */
    public Map<String, Object> getFullResponseData() {
        return fullResponseData;
    }

    /** The "data" part of the reply (a secret's values, or a list's "keys"), or null. */
    @SuppressWarnings("unchecked")
    public Map<String, Object> getResponseData() {
        Object data = fullResponseData.get("data"); //$NON-NLS-1$
        if (!(data instanceof Map)) {
            return null;
        }
        Map<String, Object> map = (Map<String, Object>) data;
        // key/value version 2 wraps the values once more, next to "metadata"
        if (map.get("data") instanceof Map && map.containsKey("metadata")) { //$NON-NLS-1$ //$NON-NLS-2$
            return (Map<String, Object>) map.get("data"); //$NON-NLS-1$
        }
        return map;
    }

    /** The "errors" of a failed request, joined, or null. */
    public String getErrors() {
        Object e = fullResponseData.get("errors"); //$NON-NLS-1$
        // The errors value as its toString gives it, e.g. a JSON list prints as "[...]".
        return e == null ? null : e.toString();
    }
}
