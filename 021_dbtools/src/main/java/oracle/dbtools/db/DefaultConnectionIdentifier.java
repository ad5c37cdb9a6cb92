/*
 * Wraps one JDBC connection as a ConnectionIdentifier whose key is a DefaultKey built once from
 * that connection. Equality and hash code use only that key.
 */
package oracle.dbtools.db;

import java.sql.Connection;

/**
 * The plain {@link ConnectionIdentifier}: the connection itself, keyed by
 * {@link ConnectionIdentifier.DefaultKey}.
 */
public final class DefaultConnectionIdentifier implements ConnectionIdentifier {
    private final Connection connection;
    private final Key key;

    private DefaultConnectionIdentifier(Connection connection) {
        this.connection = connection;
        this.key = new DefaultKey(connection);
    }

    /** An identifier for {@code connection}, which must not be null. */
    public static ConnectionIdentifier createIdentifier(Connection connection) {
        if (connection == null) {
            // A null connection is refused here, so no DefaultKey is ever built from null.
            throw new IllegalArgumentException("connection"); //$NON-NLS-1$
        }
        return new DefaultConnectionIdentifier(connection);
    }

    @Override
    public Connection getConnection() {
        return connection;
    }

    @Override
    public Key getIdentifierKey() {
        return key;
    }

    @Override
    public boolean equals(Object obj) {
        // Only the keys are compared, so whether two identifiers are equal depends on
        // DefaultKey.equals.
        return obj instanceof DefaultConnectionIdentifier
                && key.equals(((DefaultConnectionIdentifier) obj).key);
    }

    @Override
    public int hashCode() {
        return key.hashCode();
    }
}
