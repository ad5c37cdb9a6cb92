package oracle.dbtools.http;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.io.StringReader;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;

import oracle.dbtools.http.auth.AuthenticationEngine;

import org.apache.hc.client5.http.impl.classic.CloseableHttpClient;
import org.apache.hc.client5.http.impl.classic.HttpClients;
import org.apache.hc.core5.http.ClassicHttpResponse;
import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.HttpEntity;

/**
 * An HTTP client with the authentication engine used to open its sessions.
 */
public class Client {

	private final AuthenticationEngine m_engine;
	private CloseableHttpClient m_httpClient;

	/**
	 * m_engine is set before init so the engine can call back getAuthenticationEngine. The HTTP
	 * client does not exist yet; it is created by the first getHttpClient.
	 */
	public Client(AuthenticationEngine engine) {
		m_engine = engine;
		m_engine.init(this);
	}

	public AuthenticationEngine getAuthenticationEngine() {
		return m_engine;
	}

	/**
	 * The shared HTTP client, created on first use with the system's proxy settings.
	 */
	public synchronized CloseableHttpClient getHttpClient() {
		if (m_httpClient == null) {
			m_httpClient = HttpClients.createSystem();
		}
		return m_httpClient;
	}

	public synchronized void close() throws IOException {
		if (m_httpClient != null) {
			m_httpClient.close();
			// Clearing the field lets a later getHttpClient create a fresh client, so a closed
			// Client stays usable.
			m_httpClient = null;
		}
	}

	/**
	 * A reader over the response body in the charset the response names (UTF-8 when it names
	 * none); an empty reader when there is no body.
	 */
	public static Reader createReader(ClassicHttpResponse resp) throws IOException {
		// The caller owns and closes the returned reader.
		HttpEntity entity = resp.getEntity();
		if (entity == null) {
			return new StringReader("");
		}
		Charset charset = null;
		String contentType = entity.getContentType();
		if (contentType != null) {
			try {
				charset = ContentType.parse(contentType).getCharset();
			} catch (RuntimeException e) {
				charset = null;
			}
		}
		return new InputStreamReader(entity.getContent(), charset != null ? charset : StandardCharsets.UTF_8);
	}
}
