/*
 * Gets tokens from an OAuth2 token endpoint. authenticate posts the form that the subclass's
 * promptForAuthentication builds. reauthenticate posts a refresh_token grant when the current
 * authentication holds a refresh token, and otherwise falls back to authenticate. Both go through
 * post, which builds a POST to the session type's authentication URI and lets the type sign it.
 * post then runs the request on the client's shared HTTP client with a BasicAuthenticationHandler.
 * init must have been called first, because post uses the client it stores.
 */
package oracle.dbtools.http.auth.basic;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.http.Client;
import oracle.dbtools.http.HttpResources;
import oracle.dbtools.http.SessionInfo;
import oracle.dbtools.http.SessionType;
import oracle.dbtools.http.auth.Authentication;
import oracle.dbtools.http.auth.AuthenticationEngine;
import oracle.dbtools.http.auth.AuthenticationFailedException;

import org.apache.hc.client5.http.classic.methods.HttpPost;
import org.apache.hc.client5.http.entity.UrlEncodedFormEntity;
import org.apache.hc.core5.http.HttpEntity;
import org.apache.hc.core5.http.NameValuePair;
import org.apache.hc.core5.http.message.BasicNameValuePair;

/**
 * OAuth2 password-grant authentication: the client id and secret go in a Basic header (see
 * {@link SessionType#signRequest}), the user's name and password in the form body.
 */
public abstract class BasicAuthenticationEngine implements AuthenticationEngine {

	/**
	 * Null until init; Client's constructor calls init with itself.
	 */
	private Client m_client;

	@Override
	public void init(Client client) {
		m_client = client;
	}

	protected Client getClient() {
		return m_client;
	}

	/**
	 * Gets the form to post for the session: asks the user, or reads the session info.
	 */
	protected abstract HttpEntity promptForAuthentication(SessionInfo info) throws AuthenticationFailedException;

	/**
	 * The password-grant form from the name and password held by the session info.
	 */
	protected HttpEntity authenticateHeadless(SessionInfo info) throws AuthenticationFailedException {
		String user = info.getUsername();
		// Null and empty are both refused, and the name is checked before the password, so a
		// missing name is reported first.
		if (user == null || user.isEmpty()) {
			throw new AuthenticationFailedException(HttpResources.getString(HttpResources.ERROR_NO_USERNAME));
		}
		String password = info.getPassword();
		if (password == null || password.isEmpty()) {
			throw new AuthenticationFailedException(HttpResources.getString(HttpResources.ERROR_NO_PWD));
		}
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("grant_type", "password"));
		form.add(new BasicNameValuePair("username", user));
		form.add(new BasicNameValuePair("password", password));
		// For example, the user "a" with password "b" gives
		// grant_type=password&username=a&password=b.
		return new UrlEncodedFormEntity(form);
	}

	@Override
	public Authentication authenticate(SessionInfo info) throws AuthenticationFailedException {
		return post(info, promptForAuthentication(info));
	}

	@Override
	public Authentication reauthenticate(Authentication authentication, SessionInfo info) throws AuthenticationFailedException {
		// With no authentication or no refresh token there is nothing to refresh, so a full login
		// is done instead.
		if (authentication == null || authentication.getRefreshToken() == null) {
			return authenticate(info);
		}
		List<NameValuePair> form = new ArrayList<NameValuePair>();
		form.add(new BasicNameValuePair("grant_type", "refresh_token"));
		form.add(new BasicNameValuePair("refresh_token", authentication.getRefreshToken()));
		return post(info, new UrlEncodedFormEntity(form));
	}

	private Authentication post(SessionInfo info, HttpEntity form) throws AuthenticationFailedException {
		SessionType type = info.getSessionType();
		// The URI comes from the session type for this info.
		HttpPost post = new HttpPost(type.getAuthenticationURI(info));
		type.signRequest(post);
		post.setEntity(form);
		try {
			// The handler builds the returned Authentication from the response.
			return m_client.getHttpClient().execute(post, new BasicAuthenticationHandler());
		} catch (AuthenticationFailedException e) {
			throw e;
		} catch (IOException e) {
			throw new AuthenticationFailedException(e);
		}
	}
}
