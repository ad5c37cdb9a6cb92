/*
 * Exception whose message is assembled up front as red ANSI-coloured console text.
 */
package oracle.dbtools.sqlcl.commands.blockchain;

public class BICException extends Exception {

	private static final long serialVersionUID = 1L;
	String Message;

	@Override
	public String getMessage() {
		return Message;
	}

	public BICException(String... messages) {
		// Each message gets its own red Error header unless it already contains one; with no
		// messages the text stays null and getMessage returns null.
		for (String message : messages) {
			if (!message.contains("\u001B[31mError: \u001B[0m \n")) {
				if (Message == null)
					Message = "\u001B[31mError: \u001B[0m \n";
				else
					Message = Message.concat("\u001B[31mError: \u001B[0m \n");
			}
			if (Message == null)
				Message = "\u001B[31m" + message + "\u001B[0m \n";
			else
				Message = Message.concat("\u001B[31m" + message + "\u001B[0m \n");
		}
	}
}
