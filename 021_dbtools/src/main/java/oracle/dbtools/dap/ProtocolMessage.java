package oracle.dbtools.dap;

/**
 * Base of Debug Adapter Protocol messages: a sequence number and the message type ("request",
 * "response" or "event").
 */
public class ProtocolMessage {
	/** Sequence number of the message. */
	long seq;
	/** The message type; subclasses store it as a quoted JSON literal. */
	String type;

	/**
	 * Leaves seq at 0 and type null.
	 */
	public ProtocolMessage() {
	}

	public long getSeq() {
		return seq;
	}

	public String getType() {
		return type;
	}
}
