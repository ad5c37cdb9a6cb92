// Stand-in for the maker's emptiness checks (oracle.dbtools.data.common.NullOrEmpty).
package oracle.dbtools.data.common;

import java.util.Collection;
import java.util.Map;

/** Null-or-empty tests. */
public final class NullOrEmpty {
    private NullOrEmpty() {
    }

    /** True for null, empty or blank text. */
    public static boolean nullOrEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }

    public static boolean nullOrEmpty(Collection<?> c) {
        return c == null || c.isEmpty();
    }

    public static boolean nullOrEmpty(Map<?, ?> m) {
        return m == null || m.isEmpty();
    }

    public static boolean nullOrEmpty(Object[] a) {
        return a == null || a.length == 0;
    }
}
