package oracle.dbtools.common.utils;

/**
 * Small null-safe checks.
 */
public final class ModelUtil {
    private ModelUtil() {
    }

    /** True when the text is not null and not empty. */
    public static boolean hasLength(String s) {
        // Whitespace-only text counts as having length.
        return s != null && !s.isEmpty();
    }

    /** True when both are null or {@code a.equals(b)}. */
    public static boolean areEqual(Object a, Object b) {
        // Only a's equals is asked, so for an asymmetric equals the argument order matters.
        return a == null ? b == null : a.equals(b);
    }
}
