/*
 * Oracle subtype support for bequeath connections; the configurator is built with no input, so the
 * properties are ignored.
 */
package oracle.dbtools.connections.db.ora;

import java.util.Properties;

import oracle.dbtools.core.jdbc.configurators.BequeathConfiguration;
import oracle.dbtools.core.jdbc.configurators.ConfigurationException;

public class BequeathSupport implements OracleSubtypeConfigurator<BequeathConfiguration> {

    public BequeathSupport() {

    }

    @Override
    public BequeathConfiguration createConfigurator(final Properties props) throws ConfigurationException {
        return BequeathConfiguration.builder().build();
    }

    @Override
    public String getConnectionURL(final Properties props) throws ConfigurationException {
        // Fixed OCI URL with an empty address after the at sign, the same for any properties.
        return "jdbc:oracle:oci:@:";
    }

}
