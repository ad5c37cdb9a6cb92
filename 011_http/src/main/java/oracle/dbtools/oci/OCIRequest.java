/*
 * Describes one request, built through the nested Builder, which only collects values. The private
 * constructor normalises them: the method defaults to get and is lower-cased, and the target
 * always starts with '/'. Headers are the one part that changes after building; addHeader adds
 * them and getResponse reads them in insertion order.
 */
package oracle.dbtools.oci;

import java.io.File;
import java.io.InputStream;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * One REST call to an OCI service: host, method, request target (path and query) and an optional
 * body from a file or a stream.
 */
public class OCIRequest {

	private final String m_host;
	private final String m_method;
	private final String m_target;
	private final File m_bodyFile;
	private final InputStream m_inputStream;
	private final String m_contentType;
	/**
	 * Insertion-ordered; a repeated name keeps its first position but takes the last value.
	 */
	private final Map<String, String> m_headers = new LinkedHashMap<String, String>();

	private OCIRequest(Builder b) {
		m_host = b.host;
		m_method = b.method == null ? "get" : b.method.toLowerCase();
		// Null or empty becomes "/", and "n/ns/o/x" becomes "/n/ns/o/x".
		m_target = b.target == null || b.target.isEmpty() ? "/" : (b.target.startsWith("/") ? b.target : "/" + b.target);
		m_bodyFile = b.bodyFile;
		// The stream is stored as given; this class neither reads nor closes it.
		m_inputStream = b.inputStream;
		m_contentType = b.contentType;
	}

	public String getHost() {
		return m_host;
	}

	public String getMethod() {
		return m_method;
	}

	public String getTarget() {
		return m_target;
	}

	public File getBodyFile() {
		return m_bodyFile;
	}

	public InputStream getInputStream() {
		return m_inputStream;
	}

	public String getContentType() {
		return m_contentType;
	}

	public void addHeader(String name, String value) {
		m_headers.put(name, value);
	}

	public Map<String, String> getHeaders() {
		// Returns the live map, so changes made through it reach this request.
		return m_headers;
	}

	/**
	 * The last segment of the target's path (no query), e.g. the object name of an object URL;
	 * empty when the path ends with "/".
	 */
	public String getFinalPath() {
		String path = m_target;
		// For example, "/n/ns/b/bk/o/dir/a.csv?x=1" gives "a.csv"; since the target starts with
		// '/', lastIndexOf always finds a slash here.
		int q = path.indexOf('?');
		if (q >= 0) {
			path = path.substring(0, q);
		}
		return path.substring(path.lastIndexOf('/') + 1);
	}

	@Override
	public String toString() {
		return m_method.toUpperCase() + " " + m_host + m_target;
	}

	/**
	 * Setters only store values, and normalisation happens in build. build can be called again to
	 * make another request from the same values.
	 */
	public static class Builder {
		private String host;
		private String method;
		private String target;
		private File bodyFile;
		private InputStream inputStream;
		private String contentType;

		public Builder host(String host) {
			this.host = host;
			return this;
		}

		public Builder method(String method) {
			this.method = method;
			return this;
		}

		public Builder target(String target) {
			this.target = target;
			return this;
		}

		public Builder bodyFile(File bodyFile) {
			this.bodyFile = bodyFile;
			return this;
		}

		public Builder inputStream(InputStream inputStream) {
			this.inputStream = inputStream;
			return this;
		}

		public Builder contentType(String contentType) {
			this.contentType = contentType;
			return this;
		}

		public OCIRequest build() {
			return new OCIRequest(this);
		}
	}
}
