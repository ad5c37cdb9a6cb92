package oracle.dbtools.http;

import com.fasterxml.jackson.jr.ob.JSON;
import com.fasterxml.jackson.jr.stree.JacksonJrsTreeCodec;

import java.io.IOException;
import java.io.Reader;

import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.message.StatusLine;

/**
 * A response handler that reads a JSON body on success.
 */
public abstract class AbstractJsonHandler<V> extends AbstractResponseHandler<V> {

	/**
	 * One mapper shared by every handler. with() returns a new instance, so the tree codec is
	 * fixed here once.
	 */
	private static final JSON MAPPER = JSON.std.with(new JacksonJrsTreeCodec());

	/**
	 * A jackson-jr mapper able to read trees.
	 */
	public static JSON getObjectMapper() {
		return MAPPER;
	}

	@Override
	protected V handleSuccess(ClassicHttpResponse resp) throws IOException {
		// Closing the reader also closes the response body stream, even when build throws.
		try (Reader r = Client.createReader(resp)) {
			return build(r);
		}
	}

	@Override
	protected IOException createInternalServerError(String status, String body, String bodyContentType) {
		return new JSONProtocolException(status, body, bodyContentType);
	}

	@Override
	protected V handleError(ClassicHttpResponse resp) throws IOException {
		// Error bodies are not read here; only the status line reaches the exception.
		throw new IOException(new StatusLine(resp).toString());
	}

	/**
	 * Builds the result from the response body.
	 */
	protected abstract V build(Reader content) throws IOException;
}
