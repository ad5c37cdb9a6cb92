// Stand-in for the maker's connection folder failure (oracle.dbtools.core.connections.folder.FolderOperationException).
package oracle.dbtools.core.connections.folder;

/** A change to the connection folder tree was refused. */
public class FolderOperationException extends IllegalStateException {
    private static final long serialVersionUID = 1L;

    public FolderOperationException(String message) {
        super(message);
    }

    public FolderOperationException(String message, Throwable cause) {
        super(message, cause);
    }
}
