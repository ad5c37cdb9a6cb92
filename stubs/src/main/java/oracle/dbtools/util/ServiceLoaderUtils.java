// Stand-in for the maker's service loader helper (oracle.dbtools.util.ServiceLoaderUtils).
package oracle.dbtools.util;

import java.util.Iterator;
import java.util.NoSuchElementException;
import java.util.ServiceConfigurationError;
import java.util.ServiceLoader;

/**
 * Iterates service providers, skipping (and logging) those that fail to load.
 */
public final class ServiceLoaderUtils {
    private ServiceLoaderUtils() {
    }

    public static <T> Iterator<T> safeIterator(ServiceLoader<T> loader, Class<T> service, Class<?> caller) {
        final Iterator<T> it = loader.iterator();
        return new Iterator<T>() {
            private T next;

            @Override
            public boolean hasNext() {
                while (next == null) {
                    try {
                        if (!it.hasNext()) {
                            return false;
                        }
                        next = it.next();
                    } catch (ServiceConfigurationError | LinkageError e) {
                        Logger.warn(caller, "Unable to load a " + service.getName() + " provider: " + e.getMessage(), e);
                    }
                }
                return true;
            }

            @Override
            public T next() {
                if (!hasNext()) {
                    throw new NoSuchElementException();
                }
                T t = next;
                next = null;
                return t;
            }
        };
    }
}
