package oracle.dbtools.raptor.newscriptrunner;

import java.util.Locale;

/**
 * Expands the connect identifier of a connect string the way SQL*Net does when none is given:
 * an empty identifier stands for the default instance named by TWO_TASK (or LOCAL on Windows).
 */
public final class SqlnetInstance {

    private SqlnetInstance() {
    }

    /**
     * @param spec the connect identifier (alias, host:port/service, descriptor), may be empty
     * @return the identifier to use; spec itself unless it is empty and a default instance is set
     */
    public static String expandForInstance(String spec) {
        // A non-blank spec is returned as given, untrimmed.
        if (spec != null && !spec.trim().isEmpty()) {
            return spec;
        }
        String def = System.getenv("TWO_TASK");
        // LOCAL is read only on Windows, and only when TWO_TASK is unset or empty.
        if ((def == null || def.isEmpty())
                && System.getProperty("os.name", "").toLowerCase(Locale.US).startsWith("windows")) {
            def = System.getenv("LOCAL");
        }
        // With no default set, the null or blank spec itself is returned.
        return (def == null || def.isEmpty()) ? spec : def;
    }
}
