package oracle.dbtools.http;

import oracle.dbtools.http.auth.Authentication;
import oracle.dbtools.http.auth.AuthenticationFailedException;

/**
 * API for authenticating new Cloud connections.
 * 
 */
public final class SessionCreator {

	/** The Cloud client. */
	private final Client mClient;

	public static SessionCreator createSessionCreator(Client client) {
		return new SessionCreator(client);
	}

	/* package */ static SessionCreator createSessionCreator(SessionManager manager) {
		return new SessionCreator(manager.getClient());
	}

	private SessionCreator(Client client) {
		mClient = client;
	}

	/**
	 * Creates the connection with no listeners.
	 *
	 * @return Session the created object. 
	 * @throws SessionException if authentication failed or problem encountered during authentication 
	 */
	public Session createSession(SessionInfo info) throws SessionException {
		// The result is discarded; this call only makes a null info fail here, before
		// authentication starts.
		info.getName();
		Authentication auth;
		
		try {
			auth = mClient.getAuthenticationEngine().authenticate(info);
		} catch (AuthenticationFailedException e) {
			// Authentication failures are rethrown as SessionException, so callers handle a single
			// type.
			throw new SessionException(e);
		}
		
		// The session is built with the token from the step above and opened before return, so
		// callers always get an open session.
		Session conn = new Session(info, mClient, auth);
		conn.open();
		return conn;
	}

}
