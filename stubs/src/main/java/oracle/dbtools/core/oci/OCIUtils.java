// Stand-in for the maker's OCI client library: small string helpers.
package oracle.dbtools.core.oci;

public final class OCIUtils {
    private OCIUtils() {
    }

    public static boolean isEmpty(String s) {
        return s == null || s.trim().isEmpty();
    }
}
