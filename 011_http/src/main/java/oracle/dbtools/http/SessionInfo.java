package oracle.dbtools.http;

import java.net.URI;

/**
 * What is needed to open a session: a name, the server root the session talks to, its type and
 * the user's credentials.
 */
public class SessionInfo {

	/**
	 * The name is the key SessionManager keeps sessions by.
	 */
	private final String m_name;
	private final URI m_serverRoot;
	private final SessionType m_type;
	/**
	 * Credentials can be filled or changed after construction, and either may be null.
	 */
	private String m_username;
	private String m_password;

	public SessionInfo(String name, URI serverRoot, SessionType type) {
		m_name = name;
		m_serverRoot = serverRoot;
		m_type = type;
	}

	public SessionInfo(String name, URI serverRoot, SessionType type, String username, String password) {
		this(name, serverRoot, type);
		m_username = username;
		m_password = password;
	}

	public String getName() {
		return m_name;
	}

	public URI getServerRoot() {
		return m_serverRoot;
	}

	public SessionType getSessionType() {
		return m_type;
	}

	public String getUsername() {
		return m_username;
	}

	public void setUsername(String username) {
		m_username = username;
	}

	public String getPassword() {
		return m_password;
	}

	public void setPassword(String password) {
		m_password = password;
	}

	@Override
	public String toString() {
		// Leaves out the username and password.
		return m_name + " (" + m_serverRoot + ")";
	}
}
