package oracle.dbtools.http.entity;

import java.io.FilterInputStream;
import java.io.InputStream;

/**
 * Marks a stream whose length is not known up front (for example a pipe fed by another thread):
 * the content is sent as it comes, chunked, without a Content-Length.
 */
public class DynamicInputStreamWrapper extends FilterInputStream {

	public DynamicInputStreamWrapper(InputStream in) {
		super(in);
	}

	/**
	 * The length of the content is unknown.
	 */
	public long getContentLength() {
		// -1 is HttpCore's value for an unknown length, which sends the entity chunked. This is
		// not an override of any InputStream method.
		return -1;
	}
}
