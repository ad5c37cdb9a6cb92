/*
 * Carries an arbitrary set of connection properties into a data source: the builder gathers them,
 * the built instance holds its own copy, and configure hands that copy to the data source builder.
 */
package oracle.dbtools.connections.db.ora;

import java.io.IOException;
import java.sql.SQLException;
import java.util.Properties;

import oracle.dbtools.core.jdbc.DataSourceBuilder;
import oracle.dbtools.core.jdbc.DataSourceConfigurator;

/**
 * A simple DataSource configurator to set properties other than those which are
 * explicitly mentioned 
 */
final class CustomOptionsConfiguration implements DataSourceConfigurator {

    private final Properties props = new Properties();

    public static final class Builder {

        private Properties props = new Properties();

        private Builder() {
        }

        public Builder connectionProperties(final Properties props) {
            // Repeated calls accumulate, with later values replacing earlier ones for the same
            // key; a null argument throws NullPointerException.
            this.props.putAll(props);
            return this;
        }

        public CustomOptionsConfiguration build() {
            return new CustomOptionsConfiguration(props);
        }
    }

    public static Builder builder() {
        return new Builder();
    }

    private CustomOptionsConfiguration(Properties props) {
        // Copies again, so later builder calls do not change an already built instance.
        this.props.putAll(props);
    }

    @Override
    public void configure(final DataSourceBuilder<?> dataSourceBuilder) throws SQLException, IOException {
    	dataSourceBuilder.connectionProperties(props);
    }

}
