package oracle.dbtools.raptor.newscriptrunner.util.container;

/**
 * Optional hooks for a component held by a {@link Container}.
 *
 * @param <T> the type the component is registered under
 */
public interface Lifecycle<T> {

    /**
     * Called when the owning context is copied. Returns the instance the copy should use, or null
     * (the default) to have the copy create its own on first use.
     */
    default T copy() {
        // The default gives null. Returning this would share one instance between both containers,
        // and each would call close() on it.
        return null;
    }

    /** Called when the owning context is closed. */
    default void close() {
    }
}
