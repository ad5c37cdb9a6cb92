package oracle.dbtools.http;

/**
 * Thrown when a session cannot be created or used.
 */
public class SessionException extends Exception {

	/**
	 * Exception is Serializable; a fixed id keeps the serialized form stable.
	 */
	private static final long serialVersionUID = 1L;

	public SessionException(String message) {
		super(message);
	}

	public SessionException(Throwable cause) {
		super(cause);
	}
}
