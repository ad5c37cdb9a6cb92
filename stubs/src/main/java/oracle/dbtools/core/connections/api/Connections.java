// Stand-in for the maker's connections API (oracle.dbtools.core.connections.api.Connections).
package oracle.dbtools.core.connections.api;

/**
 * Types of the saved-connections API.
 */
public final class Connections {
    private Connections() {
    }

    /**
     * Names a saved connection; its string form is the name of the connection's folder in the
     * store. Identifiers with the same string form are equal.
     */
    public interface Identifier extends Comparable<Identifier> {
        /** The string form, also given by toString(). */
        String value();

        @Override
        default int compareTo(Identifier other) {
            return value().compareTo(other.value());
        }
    }
}
