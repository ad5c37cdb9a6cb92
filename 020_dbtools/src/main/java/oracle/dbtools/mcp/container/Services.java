package oracle.dbtools.mcp.container;

import java.util.Map;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The services a container offers its features, one instance per type.
 */
public final class Services {

    private final Map<Class<?>, Object> services = new ConcurrentHashMap<>();

    private Services() {
    }

    public static Services of() {
        return new Services();
    }

    /** Sets (or, with null, removes) the service of the type. */
    public <T> Services set(Class<T> serviceType, T service) {
        if (service == null) {
            // Null removes the entry, so find then returns empty; a ConcurrentHashMap cannot hold
            // a null value.
            services.remove(serviceType);
        } else {
            // The cast checks the value against the type when it is set, so the cast in find
            // cannot fail later.
            services.put(serviceType, serviceType.cast(service));
        }
        return this;
    }

    public <T> Optional<T> find(Class<T> serviceType) {
        return Optional.ofNullable(serviceType.cast(services.get(serviceType)));
    }
}
