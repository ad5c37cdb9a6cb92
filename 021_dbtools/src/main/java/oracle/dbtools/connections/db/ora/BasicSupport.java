/*
 * Oracle subtype support that builds a BasicConfiguration straight from the given properties
 * through its builder, and derives no connection URL of its own.
 */
package oracle.dbtools.connections.db.ora;

import java.util.Properties;

import oracle.dbtools.core.jdbc.configurators.BasicConfiguration;
import oracle.dbtools.core.jdbc.configurators.ConfigurationException;

public class BasicSupport implements OracleSubtypeConfigurator<BasicConfiguration> {

    public BasicSupport() {

    }

    @Override
    public BasicConfiguration createConfigurator(final Properties props) throws ConfigurationException {
        final BasicConfiguration.Builder builder = BasicConfiguration.builder(props);
        return builder.build();
    }

    @Override
    public String getConnectionURL(final Properties props) throws ConfigurationException {
    	// Returns null whatever the properties hold.
    	return null;
    }

}
