/*
 * Parses a dotted version string into its first two numbers and orders versions by them.
 * leadingInt skips any leading non-digits and reads the digit run after them, so "19c.3" gives
 * 19.3 and "abc" gives 0. Later parts are ignored, so 23.4 and 23.4.0.24.05 compare equal; null
 * leaves 0.0.
 */
package oracle.dbtools.sqlcl.commands.dg;

/**
 * A database version such as "19.0.0.0.0" or "23.4.0.24.05": the first two numbers are compared.
 * Text that holds no number reads as 0.0.
 */
public class DgDBVersion {

    public int majorVersion;
    public int minorVersion;

    public DgDBVersion(String version) {
        if (version == null) {
            return;
        }
        String[] parts = version.trim().split("\\.");
        majorVersion = leadingInt(parts.length > 0 ? parts[0] : "");
        minorVersion = leadingInt(parts.length > 1 ? parts[1] : "");
    }

    private static int leadingInt(String s) {
        int i = 0;
        while (i < s.length() && !Character.isDigit(s.charAt(i))) {
            i++;
        }
        int j = i;
        while (j < s.length() && Character.isDigit(s.charAt(j))) {
            j++;
        }
        if (i == j) {
            return 0;
        }
        try {
            // A digit run too long for an int lands in the catch and counts as 0.
            return Integer.parseInt(s.substring(i, j));
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    public boolean lessThan(DgDBVersion other) {
        if (majorVersion != other.majorVersion) {
            return majorVersion < other.majorVersion;
        }
        return minorVersion < other.minorVersion;
    }

    @Override
    public String toString() {
        return majorVersion + "." + minorVersion;
    }
}
