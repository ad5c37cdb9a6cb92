/*
 * Holds one value with an expiry time and reloads it through a caller-supplied loader once that
 * time has passed. Reads check the volatile entry without locking. A miss takes the object's lock
 * and checks again, so concurrent callers that all see an expired entry run the loader only once.
 */
package oracle.dbtools.extension.rcv.utils;

import java.util.function.Supplier;

public class TimedCache<V> {

    private final long ttlMillis;
    private volatile CacheEntry<V> entry;

    public TimedCache(long ttlMillis) {
        if (ttlMillis <= 0) {
            throw new IllegalArgumentException("ttlMillis must be greater than 0");
        }
        this.ttlMillis = ttlMillis;
    }

    public V get(Supplier<V> loader) {
        long now = System.currentTimeMillis();
        CacheEntry<V> current = entry;
        if (current != null && !current.isExpired(now)) {
            return current.value;
        }

        synchronized (this) {
            now = System.currentTimeMillis();
            current = entry;
            if (current != null && !current.isExpired(now)) {
                return current.value;
            }

            // The loader runs under the lock, and expiry counts from the time read before loading.
            // With a 10 000 ms TTL, a loader that takes 2 000 ms leaves an entry that is fresh for
            // about 8 000 ms. A null result is cached like any other value. If the loader throws,
            // the old entry is kept.
            V loadedValue = loader.get();
            entry = new CacheEntry<>(loadedValue, now + ttlMillis);
            return loadedValue;
        }
    }

    public synchronized void put(V value) {
        put(value, ttlMillis);
    }

    public synchronized void put(V value, long ttlMillisOverride) {
        if (ttlMillisOverride <= 0) {
            throw new IllegalArgumentException("ttlMillisOverride must be greater than 0");
        }
        long now = System.currentTimeMillis();
        entry = new CacheEntry<>(value, now + ttlMillisOverride);
    }

    public synchronized void invalidate() {
        entry = null;
    }

    public synchronized void clear() {
        invalidate();
    }

    private static final class CacheEntry<V> {
        private final V value;
        private final long expiresAtMillis;

        private CacheEntry(V value, long expiresAtMillis) {
            this.value = value;
            this.expiresAtMillis = expiresAtMillis;
        }

        /**
         * Expiry is inclusive: an entry stored at 1 000 with a 500 ms TTL is already stale at
         * exactly 1 500.
         */
        private boolean isExpired(long nowMillis) {
            return nowMillis >= expiresAtMillis;
        }
    }
}
