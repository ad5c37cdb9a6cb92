package oracle.dbtools.raptor.newscriptrunner.util.container;

import java.util.List;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Creates a component for a {@link Container}. Factories are found with
 * {@code java.util.ServiceLoader} (or handed to the container directly).
 *
 * @param <T> the type the component is looked up by
 */
public interface ProviderFactory<T> {

    /**
     * How the container uses the components of a type.
     */
    enum Role {
        /** One instance per container, made on first use and returned by {@link Container#getService(Class)}. */
        SERVICE,
        /** Any number of factories contribute one instance each, listed by {@link Container#getFeatures(Class)}. */
        FEATURE
    }

    /** The type the component is registered under. */
    Class<T> getType();

    /**
     * SERVICE means only the first factory for a type is used; FEATURE means every factory is
     * used. The type must equal the requested class exactly, so a subtype or supertype is never
     * matched. A null from create is remembered as a service but left out of features.
     */
    Role getRole();

    /** Makes a new component for the container behind the context. */
    T create(CreateContext context);

    /**
     * What a factory can reach while it creates its component.
     */
    interface CreateContext {

        /** The context that owns the container (may be null for a container made outside one). */
        ScriptRunnerContext getScriptRunnerContext();

        /** Another service of the same container, or null when there is none. */
        <S> S getService(Class<S> type);

        /** All features of the type in the same container. */
        <F> List<F> getFeatures(Class<F> type);
    }
}
