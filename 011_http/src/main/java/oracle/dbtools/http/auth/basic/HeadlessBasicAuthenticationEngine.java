/*
 * Handles authentication without a user interface by routing the promptForAuthentication step to
 * authenticateHeadless with the same session info.
 */
package oracle.dbtools.http.auth.basic;

import oracle.dbtools.http.SessionInfo;
import oracle.dbtools.http.auth.AuthenticationFailedException;

import org.apache.hc.core5.http.HttpEntity;

public class HeadlessBasicAuthenticationEngine extends BasicAuthenticationEngine {

	@Override
	protected HttpEntity promptForAuthentication(SessionInfo info) throws AuthenticationFailedException {
		return authenticateHeadless(info);
	}

}
