/*
 * Signals a failed authentication, and its constructors pass message, details and status data on
 * to CloudProtocolException.
 */
package oracle.dbtools.http.auth;

import oracle.dbtools.http.CloudProtocolException;

import org.apache.hc.core5.http.message.StatusLine;

/**
 * Thrown when authentication fails.
 * 
 */
public class AuthenticationFailedException extends CloudProtocolException {

	private static final long serialVersionUID = 1L;

	public AuthenticationFailedException(String s) {
		super(s);
	}

	/**
	 * Uses "text" as the type of the additional details.
	 */
	public AuthenticationFailedException(String message, String additionalDetails) {
		this(message, additionalDetails, "text");
	}
	
	public AuthenticationFailedException(String message, String additionalDetails, String detailsType) {
		super(message, additionalDetails, detailsType);
	}

	public AuthenticationFailedException(StatusLine s) {
		super(s);
	}

	public AuthenticationFailedException(Throwable t) {
		super(t);
	}

    /**
     * Always false here, so a failure of this class is never reported as a cancellation.
     */
    public boolean isCanceled() {
    	return false;
	}
}
