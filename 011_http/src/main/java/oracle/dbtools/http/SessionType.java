package oracle.dbtools.http;

import java.net.URI;
import java.util.Base64;

import oracle.dbtools.http.auth.AuthenticationFailedException;

import org.apache.hc.core5.http.HttpRequest;
import org.apache.hc.core5.http.ParseException;
import org.apache.hc.core5.http.message.BufferedHeader;
import org.apache.hc.core5.util.CharArrayBuffer;

/**
 * Defines an type of Cloud session.  
 */
public abstract class SessionType {

	/**
	 * Relative path, resolved against each session's server root.
	 */
	private static final String AUTH_PATH = "oauth2/token";

	/**
	 * Gets the name of this session type.
	 *  
	 * @return the session type name 
	 */
	public abstract String getType ();

	/**
	 * Gets the client ID used to log in to this connection type.
	 * @return The client ID 
	 */
	protected abstract String getClientID();
	
	/**
	 * Gets the client secret used to log in to this connection type.
	 * @return The client secret 
	 */
	protected abstract String getClientSecret();
	
	/**
	 * Gets the URI that can be used to authenticate a connection of this type.
	 * @param info The session info 
	 * @return an URI which can be used for authentication
	 */
	public URI getAuthenticationURI(SessionInfo info) {
		// Relative resolution follows URI rules. If the root path lacks a trailing slash, its last
		// segment is replaced: for example, ".../api" becomes ".../oauth2/token".
		URI root = info.getServerRoot();
		return root.resolve(getDefaultAuthenticationPath());
	}
	
	protected final String getDefaultAuthenticationPath() {
		return AUTH_PATH;
	}
	
	/**
	 * Signs a request to be posted to the authentication URI.
	 * @param request
	 * @throws AuthenticationFailedException
	 */
	public final void signRequest(HttpRequest request)  throws AuthenticationFailedException {
		BufferedHeader header;
		try {
			// HTTP Basic credentials are "id:secret" Base64-encoded. The bytes come from the
			// platform default charset, so non-ASCII ids or secrets depend on it.
			StringBuilder tmp = new StringBuilder();
			tmp.append(getClientID());
			tmp.append(":");
			tmp.append(getClientSecret());
			Base64.Encoder base64codec = Base64.getEncoder();
			byte[] base64password = base64codec.encode(tmp.toString().getBytes());
			// 32 is only the initial capacity; the buffer grows to fit.
			CharArrayBuffer buffer = new CharArrayBuffer(32);
			buffer.append("Authorization: Basic ");
			buffer.append(base64password, 0, base64password.length);
			// BufferedHeader parses the "name: value" line; a parse failure is reported as an
			// authentication failure.
			header = new BufferedHeader(buffer);
		} catch (ParseException e) {
			throw new AuthenticationFailedException(e);
		}
		request.addHeader(header);
	}
	
	/** Default hash code */
	@Override
	public final int hashCode() {
		// Kept consistent with identity equals below: identity hash, final so subclasses cannot
		// break the pair.
		return super.hashCode();
	}
	
	/**
	 * Sessions type are meant to be singletons, so by default, equality
	 * of SessionTypes requires identity equality.
	 **/
	@Override
	public final boolean equals(Object obj) {
		return (obj == this);
	}
	
	@Override
	public String toString() {
		return getType();
	}
	
	/**
	 * Returns true if this session type supports saving passwords.
	 * @return true if this session type supports saving Passwords.
	 */
	public boolean canSavePasswords() {
		return false;
	}
	
}
