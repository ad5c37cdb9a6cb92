/*
 * Unchecked exception type, an IllegalStateException subclass carrying only a message.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connect;

public class NoSuchConnectionFolderException extends IllegalStateException {

	public NoSuchConnectionFolderException(String message) {
		super(message);
	}

}
