/*
 * Checked exception the object operations throw so the command can print its message.
 */
package oracle.dbtools.net.commands.objectstorage;

public class ObjectStorageCommandException extends Exception{

	public ObjectStorageCommandException(Throwable cause) {
		super(cause);
	}

	public ObjectStorageCommandException(String msg) {
		super(msg);
	}

	public ObjectStorageCommandException(String msg, Throwable cause) {
		super(msg, cause);
	}

}
