/*
 * Wraps a java.util.logging logger named after a class, with one method per level.
 */
package oracle.dbtools.http.logger;

import java.util.logging.Level;

/**
 * Thin per-class logger for the HTTP library, written to java.util.logging.
 */
public final class Logger {

	private final java.util.logging.Logger m_logger;

	private Logger(Class<?> clazz) {
		m_logger = java.util.logging.Logger.getLogger(clazz.getName());
	}

	public static Logger of(Class<?> clazz) {
		// Makes a new wrapper on each call; java.util.logging hands back the same logger for the
		// same name.
		return new Logger(clazz);
	}

	public void error(Throwable t) {
		// String.valueOf turns a null message into the text "null", and the throwable is attached
		// for its stack trace.
		m_logger.log(Level.SEVERE, String.valueOf(t.getMessage()), t);
	}

	public void error(String message) {
		m_logger.severe(message);
	}

	public void warning(String message) {
		m_logger.warning(message);
	}

	public void info(String message) {
		m_logger.info(message);
	}

	public void fine(String message) {
		m_logger.fine(message);
	}
}
