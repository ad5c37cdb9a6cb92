// Stand-in for the maker's version library: the running shell's release number.
package oracle.dbtools.versions;

/**
 * The version of the running shell, as "major.minor.patch". The shell's command-line version
 * (ScriptRunnerContext.getCmdlineVersion) starts at 4.1.0; the system property "dbtools.version"
 * overrides both.
 */
public final class SQLclVersion {

    /** The release this build reports. */
    public static final String DEFAULT_VERSION = "4.1.0";

    private SQLclVersion() {
    }

    public static String getSQLclVersion() {
        String v = System.getProperty("dbtools.version");
        return (v == null || v.isBlank()) ? DEFAULT_VERSION : v.trim();
    }
}
