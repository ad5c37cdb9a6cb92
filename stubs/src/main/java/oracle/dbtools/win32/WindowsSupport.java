// Stand-in for the maker's Windows native support (oracle.dbtools.win32.WindowsSupport).
package oracle.dbtools.win32;

import java.util.Collections;
import java.util.List;

/**
 * Windows account and registry facts. There is no native access here: the domain comes from
 * the USERDOMAIN environment variable and the registry reads as empty.
 */
public final class WindowsSupport {
    private static final WindowsSupport INSTANCE = new WindowsSupport();

    private final Registry registry = new Registry();

    private WindowsSupport() {
    }

    public static WindowsSupport instance() {
        return INSTANCE;
    }

    /** The user's Windows domain (USERDOMAIN), or the host's name when unset. */
    public String domain() {
        String d = System.getenv("USERDOMAIN");
        if (d == null || d.isEmpty()) {
            d = System.getenv("COMPUTERNAME");
        }
        return d == null ? "" : d;
    }

    public Registry registry() {
        return registry;
    }

    /** Read access to the Windows registry. */
    public static final class Registry {
        private Registry() {
        }

        /** The string value, or null when it cannot be read. */
        public String readString(int hkey, String key, String valueName) {
            return null;
        }

        /** The names of the sub keys (none when they cannot be read). */
        public List<String> readStringSubKeys(int hkey, String key) {
            return Collections.emptyList();
        }
    }
}
