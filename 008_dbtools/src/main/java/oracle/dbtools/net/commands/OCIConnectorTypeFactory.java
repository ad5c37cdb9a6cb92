/*
 * Registers the OCI connector type as a feature-role ConnectorType provider; each create call
 * returns a new OCIConnectorType.
 */
package oracle.dbtools.net.commands;

import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorType;
import oracle.dbtools.raptor.newscriptrunner.util.container.ProviderFactory;

public class OCIConnectorTypeFactory implements ProviderFactory<ConnectorType> {

    @Override
    public Class<ConnectorType> getType() {
        return ConnectorType.class;
    }

    @Override
    public ProviderFactory.Role getRole() {
        return ProviderFactory.Role.FEATURE;
    }

    @Override
    public ConnectorType create(CreateContext context) {
        return new OCIConnectorType();
    }
}
