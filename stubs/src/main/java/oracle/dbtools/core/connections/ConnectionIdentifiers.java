// Stand-in for the maker's connection identifier factory (oracle.dbtools.core.connections.ConnectionIdentifiers).
package oracle.dbtools.core.connections;

import java.util.Objects;

import oracle.dbtools.core.connections.api.Connections;

/**
 * Creates {@link Connections.Identifier}s from their string form.
 */
public final class ConnectionIdentifiers {
    private ConnectionIdentifiers() {
    }

    public static Connections.Identifier createIdentifier(String value) {
        return new SimpleIdentifier(Objects.requireNonNull(value, "identifier"));
    }

    private static final class SimpleIdentifier implements Connections.Identifier {
        private final String value;

        SimpleIdentifier(String value) {
            this.value = value;
        }

        @Override
        public String value() {
            return value;
        }

        @Override
        public boolean equals(Object o) {
            return o instanceof Connections.Identifier && value.equals(((Connections.Identifier) o).value());
        }

        @Override
        public int hashCode() {
            return value.hashCode();
        }

        @Override
        public String toString() {
            return value;
        }
    }
}
