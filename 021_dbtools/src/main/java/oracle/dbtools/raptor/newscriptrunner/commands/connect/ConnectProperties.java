/*
 * Holds an unmodifiable copy of a Properties object in which the "password" entry is stored as a
 * secret wrapper. As a result, toString prints it masked, while toProperties gives back the plain
 * text.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connect;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import oracle.dbtools.core.secrets.Secrets;
import oracle.dbtools.core.secrets.TextSecret;

/** <b>Implementation Detail</b> 
 *  to allow passwords to be masked from toString
 */
public final class ConnectProperties {

    private final Map<String, Object> propsMap;

    /**
     * Its toString prints "*****" when a secret is present and an empty string otherwise.
     */
    private static class PasswordWrapper {
        private final TextSecret textSecret;

        private static PasswordWrapper of(String password) {
            return new PasswordWrapper(Secrets.instance().of(password.toCharArray(), true));
        };

        private PasswordWrapper(TextSecret secret) {
            textSecret = secret;
        }

        @Override
        public String toString() {
            return textSecret.isPresent() ? "*****" : "";
        }

        private String getPassword() {
            return textSecret.map(String::new);
        }
    }

    public static ConnectProperties of(Properties origin) {
        return new ConnectProperties(origin);
    }

    private ConnectProperties(Properties origin) {
        Map<String, Object> temp = new HashMap<>();
        // stringPropertyNames covers defaults too, but only entries whose key and value are both
        // strings.
        for (String key : origin.stringPropertyNames()) {
            String stringValue = origin.getProperty(key);
            // Only the exact, case-sensitive key "password" is wrapped.
            Object value = "password".equals(key) ? PasswordWrapper.of(stringValue) : stringValue;
            temp.put(key, value);
        }
        // The copy is taken at construction, so later changes to origin are not seen.
        propsMap = Collections.unmodifiableMap(temp);
    }

    public Properties toProperties() {
        Properties properties = new Properties();
        propsMap.forEach((key, value) -> {
            // This cast holds because the constructor wrapped exactly the "password" entries.
            String stringValue = "password".equals(key) ? ((PasswordWrapper)value).getPassword() : value.toString();
            properties.put(key, stringValue);
        });
        return properties;
    }

    @Override
    public String toString() {
        return propsMap.toString();
    }
}
