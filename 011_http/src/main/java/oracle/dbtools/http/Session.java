/*
 * Holds one server session: its info, the client, the current authentication and an open flag.
 * open() only sets the flag. close() runs the registered close handlers, but only when the session
 * was open. reauthenticate replaces the authentication through the client's authentication engine.
 */
package oracle.dbtools.http;

import java.util.ArrayList;
import java.util.List;

import oracle.dbtools.http.auth.Authentication;
import oracle.dbtools.http.auth.AuthenticationFailedException;

/**
 * An authenticated session with a server.
 */
public class Session {

	private final SessionInfo m_info;
	private final Client m_client;
	private Authentication m_auth;
	/**
	 * False from construction until open() is called.
	 */
	private boolean m_open;
	/**
	 * Handlers run in the order they were added.
	 */
	private final List<SessionCloseHandler> m_closeHandlers = new ArrayList<SessionCloseHandler>();

	public Session(SessionInfo info, Client client, Authentication auth) {
		m_info = info;
		m_client = client;
		m_auth = auth;
	}

	public void open() {
		m_open = true;
	}

	public boolean isOpen() {
		return m_open;
	}

	public void close() {
		// A second close finds the flag cleared, so the handlers run once per open.
		if (m_open) {
			m_open = false;
			for (SessionCloseHandler h : m_closeHandlers) {
				h.connectionClosed(m_info.getName());
			}
		}
	}

	public void addCloseHandler(SessionCloseHandler handler) {
		m_closeHandlers.add(handler);
	}

	public SessionInfo getInfo() {
		return m_info;
	}

	public Client getClient() {
		return m_client;
	}

	public Authentication getAuthentication() {
		return m_auth;
	}

	/**
	 * Gets a new token with the refresh token of the current one.
	 */
	public void reauthenticate() throws SessionException {
		try {
			// The field is assigned only if the engine returns, so on failure the previous
			// authentication is kept.
			m_auth = m_client.getAuthenticationEngine().reauthenticate(m_auth, m_info);
		} catch (AuthenticationFailedException e) {
			throw new SessionException(e);
		}
	}
}
