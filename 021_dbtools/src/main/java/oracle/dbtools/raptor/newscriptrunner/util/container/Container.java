package oracle.dbtools.raptor.newscriptrunner.util.container;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Holds the services and features of one {@link ScriptRunnerContext}. Components are made by
 * {@link ProviderFactory}s on first use and kept until the container is closed.
 * <p>
 * A container is made while its context is the current one
 * ({@link ScriptRunnerContext#getCurrentContext()}); that context is handed to the factories.
 */
public class Container {
    private static final Logger LOGGER = Logger.getLogger(Container.class.getName());

    private final ScriptRunnerContext context;
    private final List<ProviderFactory<?>> factories;
    /**
     * A key mapped to null records that the factory returned null, so that factory is not run
     * again.
     */
    private final Map<Class<?>, Object> services = new LinkedHashMap<>();
    private final Map<Class<?>, List<Object>> features = new LinkedHashMap<>();
    /**
     * These are the types being created right now. The set is used to detect a factory that needs
     * its own type, directly or through other services.
     */
    private final Set<Class<?>> creating = new HashSet<>();
    private final CreateContextImpl createContext = new CreateContextImpl();

    /**
     * A container with the factories registered through {@code ServiceLoader}.
     */
    public Container() {
        this(Collections.emptyList());
    }

    /**
     * A container with the given factories, which come before the ones registered through
     * {@code ServiceLoader}.
     */
    public Container(List<ProviderFactory<?>> componentFactories) {
        // The context is captured at construction. ServiceLoader factories are loaded again for
        // every container made this way.
        this(ScriptRunnerContext.getCurrentContext(), merge(componentFactories, loadFactories()));
    }

    private Container(ScriptRunnerContext context, List<ProviderFactory<?>> factories) {
        this.context = context;
        this.factories = factories;
    }

    /**
     * Returns the service of the type, making it on first use; null when no factory provides it.
     */
    public synchronized <T> T getService(Class<T> type) {
        Object service = services.get(type);
        // A stored null counts as already made; containsKey keeps the factory from running again.
        if (service == null && !services.containsKey(type)) {
            // Only the first SERVICE factory for the type is used, and given factories come before
            // loaded ones.
            ProviderFactory<?> factory = findFactory(type, ProviderFactory.Role.SERVICE);
            if (factory == null) {
                return null;
            }
            service = create(type, factory);
            // The service is stored only after create returns. A factory that throws stores
            // nothing, so the next call tries again.
            services.put(type, service);
        }
        // type.cast throws ClassCastException when a factory returns an object that is not of the
        // requested type.
        return type.cast(service);
    }

    /**
     * Returns one component from every feature factory of the type, in registration order.
     */
    @SuppressWarnings("unchecked")
    public synchronized <T> List<T> getFeatures(Class<T> type) {
        List<Object> typeFeatures = features.get(type);
        // The list is built once per type and cached until close, even when it is empty.
        if (typeFeatures == null) {
            typeFeatures = new ArrayList<>();
            for (ProviderFactory<?> factory : factories) {
                if (factory.getRole() == ProviderFactory.Role.FEATURE && type.equals(factory.getType())) {
                    Object feature = create(type, factory);
                    // Null components are left out of the list.
                    if (feature != null) {
                        typeFeatures.add(feature);
                    }
                }
            }
            typeFeatures = Collections.unmodifiableList(typeFeatures);
            features.put(type, typeFeatures);
        }
        return (List<T>) typeFeatures;
    }

    /**
     * A container with the same factories for the context that is current now. Components that
     * implement {@link Lifecycle} may hand over an instance; all others are made afresh.
     */
    public synchronized Container copy() {
        // The copy gets the context current at copy time, not this container's context.
        Container copy = new Container(ScriptRunnerContext.getCurrentContext(), factories);
        for (Map.Entry<Class<?>, Object> entry : services.entrySet()) {
            // Only Lifecycle services are handed over; features never are. Everything else is made
            // afresh in the copy on first use.
            if (entry.getValue() instanceof Lifecycle) {
                Object copied = ((Lifecycle<?>) entry.getValue()).copy();
                // A null from copy() leaves the type unset, so the copy's factory makes it on
                // first use.
                if (copied != null) {
                    copy.services.put(entry.getKey(), copied);
                }
            }
        }
        return copy;
    }

    /**
     * Closes every component that implements {@link Lifecycle} or {@link AutoCloseable} and forgets
     * them all.
     */
    public synchronized void close() {
        // Services come first, then features in the order their types were first requested.
        List<Object> components = new ArrayList<>(services.values());
        for (List<Object> typeFeatures : features.values()) {
            components.addAll(typeFeatures);
        }
        // One failing close does not stop the rest. Failures are logged only at FINE.
        for (Object component : components) {
            try {
                // Lifecycle takes precedence: a component that is both a Lifecycle and an
                // AutoCloseable gets only Lifecycle.close().
                if (component instanceof Lifecycle) {
                    ((Lifecycle<?>) component).close();
                } else if (component instanceof AutoCloseable) {
                    ((AutoCloseable) component).close();
                }
            } catch (Exception e) {
                LOGGER.log(Level.FINE, e.getMessage(), e);
            }
        }
        // After close the container is empty, and the next lookup makes new components.
        services.clear();
        features.clear();
    }

    private ProviderFactory<?> findFactory(Class<?> type, ProviderFactory.Role role) {
        for (ProviderFactory<?> factory : factories) {
            if (factory.getRole() == role && type.equals(factory.getType())) {
                return factory;
            }
        }
        return null;
    }

    private Object create(Class<?> type, ProviderFactory<?> factory) {
        // For example, if A's factory asks for B and B's factory asks for A, the second request
        // for A throws here.
        if (!creating.add(type)) {
            throw new IllegalStateException("circular dependency while creating " + type.getName());
        }
        try {
            // A container made without a context runs the factory directly on the calling thread.
            return context != null
                    ? createWithin(factory)
                    : factory.create(createContext);
        } finally {
            // The type is removed in finally, so a failed create does not block the type for later
            // attempts.
            creating.remove(type);
        }
    }

    /**
     * Runs the factory with the owning context current, so code that looks the context up finds
     * the right one.
     */
    private Object createWithin(ProviderFactory<?> factory) {
        // A local variable cannot be assigned from the lambda, so a one-element array carries the
        // result out.
        Object[] result = new Object[1];
        context.runWithStoredContext(() -> result[0] = factory.create(createContext));
        return result[0];
    }

    private static List<ProviderFactory<?>> merge(List<ProviderFactory<?>> first, List<ProviderFactory<?>> second) {
        List<ProviderFactory<?>> all = new ArrayList<>();
        if (first != null) {
            all.addAll(first);
        }
        // Given factories come first, so findFactory picks them over loaded ones with the same
        // type and role.
        all.addAll(second);
        return Collections.unmodifiableList(all);
    }

    /**
     * Factories registered through {@code ServiceLoader}; one that fails to load is skipped.
     */
    @SuppressWarnings("rawtypes")
    private static List<ProviderFactory<?>> loadFactories() {
        List<ProviderFactory<?>> loaded = new ArrayList<>();
        Iterator<ProviderFactory> iterator = ServiceLoader.load(ProviderFactory.class, Container.class.getClassLoader()).iterator();
        int failures = 0;
        // Failures are capped at 100 so that an iterator which keeps throwing cannot loop forever.
        while (failures < 100) {
            try {
                // hasNext is inside the try because ServiceLoader can throw
                // ServiceConfigurationError from it as well as from next.
                if (!iterator.hasNext()) {
                    break;
                }
                loaded.add(iterator.next());
            } catch (ServiceConfigurationError | LinkageError e) {
                // The failing provider is skipped, and the loop goes on to the next one.
                failures++;
                LOGGER.log(Level.WARNING, e.getMessage(), e);
            }
        }
        return loaded;
    }

    private final class CreateContextImpl implements ProviderFactory.CreateContext {
        @Override
        public ScriptRunnerContext getScriptRunnerContext() {
            return context;
        }

        @Override
        public <S> S getService(Class<S> type) {
            // This calls back into the synchronized container on the same thread. Java monitors
            // are reentrant, so nested lookups from a factory do not block.
            return Container.this.getService(type);
        }

        @Override
        public <F> List<F> getFeatures(Class<F> type) {
            return Container.this.getFeatures(type);
        }
    }
}
