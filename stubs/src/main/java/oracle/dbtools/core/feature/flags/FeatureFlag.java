// Stand-in for the maker's feature switches (oracle.dbtools.core.feature.flags.FeatureFlag).
package oracle.dbtools.core.feature.flags;

import java.util.Locale;

/**
 * A feature that is off unless switched on: feature {@code of("mcp", "agents")} is on when the
 * system property {@code dbtools.feature.mcp.agents} or the environment variable
 * {@code DBTOOLS_FEATURE_MCP_AGENTS} is {@code true}.
 */
public final class FeatureFlag {
    private final String name;

    private FeatureFlag(String name) {
        this.name = name;
    }

    public static FeatureFlag of(String... path) {
        return new FeatureFlag(String.join(".", path).toLowerCase(Locale.ROOT));
    }

    public String getName() {
        return name;
    }

    public boolean isEnabled() {
        String v = System.getProperty("dbtools.feature." + name);
        if (v == null) {
            v = System.getenv("DBTOOLS_FEATURE_" + name.toUpperCase(Locale.ROOT).replaceAll("[^A-Z0-9]", "_"));
        }
        return Boolean.parseBoolean(v == null ? null : v.trim());
    }

    @Override
    public String toString() {
        return name + (isEnabled() ? " (on)" : " (off)");
    }
}
