package oracle.dbtools.raptor.liquibase.configuration;

import liquibase.configuration.AutoloadedConfigurations;
import liquibase.configuration.ConfigurationDefinition;

/**
 * Liquibase configuration holding the extension's shared {@link SqlclConfig}; its default value is
 * the one instance used by the whole extension.
 */
public class SqlclConfigWrapper implements AutoloadedConfigurations {

    public static final ConfigurationDefinition<SqlclConfig> SQLCL_CONFIG;

    static {
        ConfigurationDefinition.Builder builder = new ConfigurationDefinition.Builder("sqlcl");
        // The default is created once, so every lookup that falls back to it gets the same object.
        // That state lasts across commands until it is reset. Marked internal, not a user setting.
        SQLCL_CONFIG = builder.define("config", SqlclConfig.class)
                .setDescription("Shared state of the SQLcl liquibase extension")
                .setDefaultValue(new SqlclConfig())
                .setInternal(true)
                .build();
    }
}
