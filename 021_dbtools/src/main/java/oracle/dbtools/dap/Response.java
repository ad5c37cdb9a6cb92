/*
 * Holds one protocol response and renders it as JSON by concatenation; seq, request_seq, command
 * and success are always written, message and body only when not null.
 */
package oracle.dbtools.dap;

import oracle.dbtools.parser.json.Jsonable;

public class Response extends ProtocolMessage implements Jsonable {
	long request_seq;
	boolean success;
	String command;
	String message;
	String body;
	
	public Response(long seq, long request_seq, boolean success,
			String command, String message, String body) {
		super();
		this.seq = seq;
		this.request_seq = request_seq;
		this.success = success;
		this.command = command;
		this.message = message;
		this.body = body;
		this.type = "\"response\""; 
	}

	@Override
	public String toJson() {
		// body is spliced in without quotes, so it must already be JSON text, while message is
		// wrapped in quotes as given.
		return "{"+
				"\"seq\":" +seq+
				",\"type\":\"response\""+
				",\"request_seq\":" +request_seq +
				",\"command\":\"" +command +"\""+
				",\"success\":" + success+
				(message==null?"":",\"message\":\""+message+"\"")+
				(body==null?"":",\"body\":"+body)+
				"}";
	}
	
	
}
