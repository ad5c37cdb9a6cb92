package oracle.dbtools.db;

import java.lang.ref.WeakReference;
import java.sql.Connection;

/**
 * Interface for delegating {@code java.sql.Connection}s and tracking
 * delegate identity via the {@link ConnectionIdentifier.Key} returned
 * by {@link ConnectionIdentifier#getIdentifierKey()}.
 *
 */
public interface ConnectionIdentifier
{
    /**
     * Returns a reference to the {@link java.sql.Connection}
     * associated with this {@code ConnectionIdentifier}.
     *
     * @return A reference to the {@link java.sql.Connection}
     * associated with this {@code ConnectionIdentifier}.
     */
    Connection getConnection();
    
    /**
     * Returns a reference to the
     * {@link ConnectionIdentifier.Key} associated with this
     * {@code ConnectionIdentifier}. This {@link ConnectionIdentifier.Key}
     * can be used to compare {@code ConnectionIdentifier}s.
     * 
     * @return A reference to the
     * {@link ConnectionIdentifier.Key} associated with this
     * {@code ConnectionIdentifier}.
     */
    Key getIdentifierKey();
    
    /**
     * Base {@link ConnectionIdentifier} {@link ConnectionIdentifier.Key} implementation.
     */
    static abstract class Key
    {
        @Override
        public abstract int hashCode();

        @Override
        public abstract boolean equals(Object obj);
    }
    
    /**
     * Default {@link ConnectionIdentifier.Key} implementation.
     * {@link ConnectionIdentifier.DefaultKey#equals(java.lang.Object)}
     * delegates to the delegate object's {@code equals} method.
     */
    static final class DefaultKey extends ConnectionIdentifier.Key
    {
        private final Object delegate;
        private final WeakReference<Connection> connectionDelegate;
        private final int delegateHashCode;
        
        public DefaultKey(final Object delegate)
        {
            // The hash is taken once up front so it stays stable after a weakly held Connection is
            // collected; a null delegate throws NullPointerException here.
            this.delegateHashCode = delegate.hashCode();
            // Connections are held only weakly so a key never keeps a closed or discarded
            // connection alive; any other delegate is held strongly.
            if (delegate instanceof Connection)
            {
                this.delegate = null;
                this.connectionDelegate = new WeakReference<>((Connection) delegate);
            }
            else
            {
                this.delegate = delegate;
                this.connectionDelegate = null;
            }
        }

        @Override
        public int hashCode()
        {
            return delegateHashCode;
        }

        @Override
        public boolean equals(final Object obj)
        {
            if (this == obj)
            {
                return true;
            }
            else if (!(obj instanceof ConnectionIdentifier.DefaultKey))
            {
                return false;
            }
            final Object thisDelegate = getDelegate();
            final Object otherDelegate = ((ConnectionIdentifier.DefaultKey) obj).getDelegate();
            // Once the weakly held Connection is collected, this key equals no other key but
            // itself, even one built from the same connection.
            return thisDelegate != null &&  thisDelegate.equals(otherDelegate);
        }

        private Object getDelegate()
        {
            // Exactly one of the two fields is non-null, as set in the constructor.
            return connectionDelegate == null ? delegate : connectionDelegate.get();
        }
    }
}
