/*
 * Base for client protocol errors that can carry an HTTP status line, or extra detail text with
 * its type. Each of these is set only by its own constructor, so its getter returns null
 * otherwise.
 */
package oracle.dbtools.http;

import org.apache.hc.client5.http.ClientProtocolException;
import org.apache.hc.core5.http.message.StatusLine;

public abstract class CloudProtocolException extends ClientProtocolException {

	private static final long serialVersionUID = 1L;

	private StatusLine m_status;
	private String m_additionalDetails;
	private String m_detailType;
	
	protected CloudProtocolException() {
		super();
	}
	
	protected CloudProtocolException(String s) {
		super(s);
	}

	protected CloudProtocolException(Throwable e) {
		super(e);
	}

	protected CloudProtocolException(String s, String additionalDetails, String detailsType) {
		this(s);
		m_additionalDetails = additionalDetails;
		m_detailType = detailsType;
	}
	
	protected CloudProtocolException(StatusLine status) {
		super(status.toString());
		m_status = status;
	}

	public StatusLine getStatusLine() { return m_status; }
	
	public String getAdditionalDetails() { return m_additionalDetails; }
	
	public String getDetailsType() { return m_detailType; }

	/**
	 * Prefers the cause's message when there is a cause, so an exception built from a Throwable
	 * reports that throwable's text.
	 */
	@Override
	public String getMessage() {
		Throwable cause = getCause();
		return cause != null ? cause.getMessage() : super.getMessage();
	}
}
