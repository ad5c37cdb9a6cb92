package oracle.dbtools.raptor.liquibase.configuration;

import java.util.HashMap;
import java.util.Map;

import liquibase.configuration.AbstractMapConfigurationValueProvider;

import oracle.dbtools.raptor.newscriptrunner.ScriptRunnerContext;

/**
 * Hands the options given on the lb command line to liquibase's configuration, so a value given to
 * the shell wins over system properties, the environment and defaults files. Each option is offered
 * as liquibase.command.&lt;name&gt; and liquibase.&lt;name&gt;.
 */
public class SqlClConfigurationProvider extends AbstractMapConfigurationValueProvider {

    /** Above liquibase's system property provider (200). */
    private static final int PRECEDENCE = 250;

    private final ScriptRunnerContext ctx;
    private final Map<String, Object> values = new HashMap<>();
    private final String defaultsFile;

    /**
     * The options are read once here. Later changes to the map are not seen.
     */
    public SqlClConfigurationProvider(ScriptRunnerContext ctx, Map<String, Object> options, String defaultsFile) {
        this.ctx = ctx;
        this.defaultsFile = defaultsFile;
        if (options != null) {
            for (Map.Entry<String, Object> entry : options.entrySet()) {
                // Options with no key or no value are left out.
                if (entry.getKey() == null || entry.getValue() == null) {
                    continue;
                }
                // Both key forms are offered. For example, option "changelog-file" is found as
                // "liquibase.command.changelog-file" and as "liquibase.changelog-file".
                values.put("liquibase.command." + entry.getKey(), entry.getValue());
                values.put("liquibase." + entry.getKey(), entry.getValue());
            }
        }
    }

    @Override
    public int getPrecedence() {
        return PRECEDENCE;
    }

    @Override
    protected Map<?, ?> getMap() {
        return values;
    }

    @Override
    protected String getSourceDescription() {
        // This text names where the values came from.
        return defaultsFile == null ? "SQLcl lb command options"
                : "SQLcl lb command options (defaults file " + defaultsFile + ")";
    }

    public ScriptRunnerContext getContext() {
        return ctx;
    }
}
