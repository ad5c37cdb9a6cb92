// Stand-in for the maker's immutable properties set (oracle.dbtools.core.collections.ConfigurationProperties).
package oracle.dbtools.core.collections;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.Map;
import java.util.Properties;
import java.util.Set;
import java.util.TreeMap;

/**
 * An immutable set of string properties, read and written in the {@code .properties} format
 * (UTF-8, keys sorted).
 */
public final class ConfigurationProperties {
    private static final ConfigurationProperties EMPTY = new ConfigurationProperties(new TreeMap<>());

    private final Map<String, String> values;

    private ConfigurationProperties(TreeMap<String, String> values) {
        this.values = Collections.unmodifiableMap(values);
    }

    public static Builder builder() {
        return new Builder();
    }

    public static ConfigurationProperties empty() {
        return EMPTY;
    }

    /** Reads properties text; the stream is not closed. */
    public static ConfigurationProperties read(InputStream in) throws IOException {
        Properties p = new Properties();
        p.load(new InputStreamReader(in, StandardCharsets.UTF_8));
        return builder().putAll(p).build();
    }

    public String getProperty(String key) {
        return values.get(key);
    }

    public String getProperty(String key, String defaultValue) {
        String v = values.get(key);
        return v != null ? v : defaultValue;
    }

    public boolean containsKey(String key) {
        return values.containsKey(key);
    }

    public Set<String> keySet() {
        return values.keySet();
    }

    public Map<String, String> asMap() {
        return values;
    }

    public boolean isEmpty() {
        return values.isEmpty();
    }

    public int size() {
        return values.size();
    }

    /** A copy with the key set to the value (removed when the value is null). */
    public ConfigurationProperties withProperty(String key, String value) {
        return builder().putAll(this).put(key, value).build();
    }

    /** A copy as {@link Properties}. */
    public Properties toProperties() {
        Properties p = new Properties();
        p.putAll(values);
        return p;
    }

    /** Writes the properties text; the stream is flushed, not closed. */
    public void write(OutputStream out) throws IOException {
        Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        for (Map.Entry<String, String> e : values.entrySet()) {
            w.write(escape(e.getKey(), true));
            w.write('=');
            w.write(escape(e.getValue(), false));
            w.write(System.lineSeparator());
        }
        w.flush();
    }

    private static String escape(String s, boolean key) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            switch (c) {
            case '\\': sb.append("\\\\"); break;
            case '\n': sb.append("\\n"); break;
            case '\r': sb.append("\\r"); break;
            case '\t': sb.append("\\t"); break;
            case '\f': sb.append("\\f"); break;
            case '=': case ':': case '#': case '!':
                sb.append('\\').append(c); break;
            case ' ':
                sb.append(key || i == 0 ? "\\ " : " "); break;
            default:
                sb.append(c);
            }
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof ConfigurationProperties && values.equals(((ConfigurationProperties) o).values);
    }

    @Override
    public int hashCode() {
        return values.hashCode();
    }

    @Override
    public String toString() {
        return values.toString();
    }

    public static final class Builder {
        private final TreeMap<String, String> values = new TreeMap<>();

        private Builder() {
        }

        /** Sets the key; a null value removes it. */
        public Builder put(String key, String value) {
            if (key != null) {
                if (value == null) {
                    values.remove(key);
                } else {
                    values.put(key, value);
                }
            }
            return this;
        }

        public Builder putAll(ConfigurationProperties props) {
            if (props != null) {
                values.putAll(props.values);
            }
            return this;
        }

        public Builder putAll(Properties props) {
            if (props != null) {
                for (String k : props.stringPropertyNames()) {
                    values.put(k, props.getProperty(k));
                }
            }
            return this;
        }

        public Builder remove(String key) {
            values.remove(key);
            return this;
        }

        public ConfigurationProperties build() {
            return values.isEmpty() ? EMPTY : new ConfigurationProperties(new TreeMap<>(values));
        }
    }
}
