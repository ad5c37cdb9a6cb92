/*
 * Maps an Apache HttpClient 5 classic response to a result of type T by its status code, leaving
 * the actual handling to subclasses. A 200 goes to handleSuccess. A 500 passes its status line,
 * body text and content type to createInternalServerError, and the returned exception is thrown.
 * Every other code goes to handleError.
 */
package oracle.dbtools.http;

import java.io.IOException;

import oracle.dbtools.core.io.StreamCopy;

import org.apache.hc.client5.http.ClientProtocolException;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.io.HttpClientResponseHandler;
import org.apache.hc.core5.http.message.StatusLine;

public abstract class AbstractResponseHandler<T> implements HttpClientResponseHandler<T> {

	@Override
	public final T handleResponse(ClassicHttpResponse resp) throws ClientProtocolException, IOException {
		T result = null;
		switch (resp.getCode()) {
		case 200 /* ok */:
			result = handleSuccess(resp);
			break;
		// No break is needed here, because report500Error always throws, so handleError is not
		// reached for a 500.
		case 500:
			// general error
			report500Error(resp);
		default:
			result = handleError(resp);
			break;
		}
		return result;
	}
	
	protected final void report500Error(ClassicHttpResponse resp) throws IOException {
		StatusLine status = new StatusLine(resp);
		String contentType = resp.getEntity().getContentType();
		throw createInternalServerError(status.toString(), StreamCopy.string(Client.createReader(resp)), contentType);

	}
	
	protected abstract T handleSuccess(ClassicHttpResponse resp) throws ClientProtocolException, IOException;
	protected abstract IOException createInternalServerError(String status, String body, String bodyContentType);
	protected abstract T handleError(ClassicHttpResponse resp) throws ClientProtocolException, IOException;
	
}
