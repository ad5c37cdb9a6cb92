package oracle.dbtools.http.auth;

import oracle.dbtools.http.Client;
import oracle.dbtools.http.SessionInfo;

/**
 * Pluggable authentication strategy; init receives the owning client before any authenticate call.
 */
public interface AuthenticationEngine {
	/**
	 * Inits the AuthenticationEngine
	 * @param client The parent client.
	 */
	public void init(Client client);

	/**
	 * Authenticate the specified SessionInfo.
	 * @param info
	 * @throws AuthenticationFailedException
	 */
	public Authentication authenticate(SessionInfo info) throws AuthenticationFailedException;
	
	/**
	 * Re-authenticates using a refresh token 
	 * @param authentication
	 * @param info
	 * @throws AuthenticationFailedException
	 */
	public Authentication reauthenticate(Authentication authentication, SessionInfo info)
			throws AuthenticationFailedException;

}
