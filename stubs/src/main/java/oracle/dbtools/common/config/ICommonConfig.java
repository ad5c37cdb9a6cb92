// Stand-in for the maker's configuration library interface (oracle.dbtools.common.config.ICommonConfig).
package oracle.dbtools.common.config;

import java.util.HashMap;
import java.util.Map;

/**
 * Named configuration values: {@link Defaults} registered by the configuration interfaces that
 * extend this one, and the {@link Storage} of values set at run time, which falls back to them.
 */
public interface ICommonConfig {

    /** The default value of each key. */
    final class Defaults {
        private static final Map<String, Object> DEFAULTS = new HashMap<>();

        static {
            // the environment's own default (IEnvironmentConfig.ENV_LINE_TERMINATOR)
            DEFAULTS.put("ENV_LINE_TERMINATOR", System.lineSeparator());
        }

        private Defaults() {
        }

        public static synchronized void put(String key, Object value) {
            DEFAULTS.put(key, value);
        }

        public static synchronized Object get(String key) {
            return DEFAULTS.get(key);
        }

        public static synchronized boolean contains(String key) {
            return DEFAULTS.containsKey(key);
        }
    }

    /** The values set at run time; a key never set reads as its default. */
    final class Storage {
        private static final Storage INSTANCE = new Storage();

        private final Map<String, Object> values = new HashMap<>();

        private Storage() {
        }

        public static Storage getInstance() {
            return INSTANCE;
        }

        public synchronized void put(String key, Object value) {
            values.put(key, value);
        }

        public synchronized Object get(String key) {
            return values.containsKey(key) ? values.get(key) : Defaults.get(key);
        }

        public String getString(String key) {
            Object v = get(key);
            return v == null ? null : v.toString();
        }

        public boolean getBoolean(String key) {
            Object v = get(key);
            return v instanceof Boolean ? (Boolean) v : v != null && Boolean.parseBoolean(v.toString());
        }

        public int getInt(String key) {
            Object v = get(key);
            return v instanceof Number ? ((Number) v).intValue() : v == null ? 0 : Integer.parseInt(v.toString().trim());
        }
    }
}
