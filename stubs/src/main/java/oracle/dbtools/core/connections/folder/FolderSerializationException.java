// Stand-in for the maker's connection folder file failure (oracle.dbtools.core.connections.folder.FolderSerializationException).
package oracle.dbtools.core.connections.folder;

/** The connection folder tree could not be read or written. */
public class FolderSerializationException extends IllegalStateException {
    private static final long serialVersionUID = 1L;

    public FolderSerializationException(String message) {
        super(message);
    }

    public FolderSerializationException(Throwable cause) {
        super(cause == null ? null : cause.getLocalizedMessage(), cause);
    }

    public FolderSerializationException(String message, Throwable cause) {
        super(message, cause);
    }
}
