package oracle.dbtools.http;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Keeps the open sessions of one client, by name.
 */
public class SessionManager {

	private final Client m_client;
	private final Map<String, Session> m_sessions = new LinkedHashMap<String, Session>();

	public SessionManager(Client client) {
		m_client = client;
	}

	public Client getClient() {
		return m_client;
	}

	public synchronized Session getSession(String name) {
		return m_sessions.get(name);
	}

	/**
	 * Returns the open session of that name, or creates and keeps a new one.
	 */
	public synchronized Session openSession(SessionInfo info) throws SessionException {
		Session s = m_sessions.get(info.getName());
		// A closed session under the same name is replaced, not reused.
		if (s == null || !s.isOpen()) {
			s = SessionCreator.createSessionCreator(this).createSession(info);
			final Session created = s;
			s.addCloseHandler(name -> {
				synchronized (SessionManager.this) {
					// Removes only the session this handler was made for, so closing an older
					// session never evicts its newer replacement. Uses the same monitor as
					// openSession.
					if (m_sessions.get(name) == created) {
						m_sessions.remove(name);
					}
				}
			});
			m_sessions.put(info.getName(), s);
		}
		return s;
	}
}
