/*
 * Connector type selected by STORE or ST that connects to a connection saved by name. Its
 * properties follow the selector in a fixed order. parseConnectionSpec checks the name against
 * connection storage, and createConnector builds a NamedConnectionsConnector, attaching a Kerberos
 * plugin when a Kerberos configuration value was supplied.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import oracle.dbtools.common.utils.ModelUtil;
import oracle.dbtools.core.connections.ConnectionException;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectPlugin;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectPluginCategory;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectPluginType;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectionProperty;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.Connector;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorArgs;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ParseConnectionSpecArgs;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.PropertyValues;

public class NamedConnectionsConnectorType extends StandardFormConnectorType {

    private static final String SHORT_NAME = "ST";
    
    static final String STORE = "STORE";
	
	public NamedConnectionsConnectorType() {
		// Two-argument overload, so the selector is not mandatory, in line with
		// isSelectorMandatory.
		super(createSelectorProperty(
		        STORE,
		        SHORT_NAME),
		        false);
		addProperty(NamedConnectionProperty.NAME);
		addProperty(UserProperty.USER);
		addProperty(PasswordProperty.PASSWORD);
		addProperty(RoleProperty.ROLE);
		addProperty(EditionProperty.EDITION);
	}
	
    @Override
    public void parseConnectionSpec(ParseConnectionSpecArgs args) {
        String name = args.getPropertyValue(NamedConnectionProperty.NAME);
        // Checks run in order and stop at the first failure, so only one error is reported:
        // missing name, then unknown name, then a connect string given alongside the name. The
        // existence check rescans all stored connections.
        if (!ModelUtil.hasLength(name)) {
            args.addError("Connection name required");
        }
        else if (NamedConnectionsConnector.lookupDefinition(name) == null) {
            args.addError("Unknown connection " + name);
        }
        else if (ModelUtil.hasLength(args.getConnectionSpec())) {
            args.addError("Connection spec cannot be used with connection name");
        }
    }

	@Override
	public String getName() {
		return STORE;
	}

    @Override
    public String getShortName() {
        return SHORT_NAME;
    }
    
    @Override
    protected boolean isSelectorMandatory() {
        return false;
    }

	@Override
	public Connector createConnector(ConnectorArgs args) {
		NamedConnectionsConnector connector = null;
		try {
            connector = new NamedConnectionsConnector(args);
            PropertyValues props = args.getPropertyValues();
            for (ConnectPluginType pluginType : plugins) {
        		//add kerberos support as we have krb5conf set
    			if (props.getValueOf(Krb5ConfigProperty.KRB5_CONFIG) != null && pluginType.getSelectorProperty().getName().equals(KerberosConnectPluginType.NAME)) {
    				ConnectPlugin plugin = pluginType.createConnectAddin(args);
    				connector.installPlugin(plugin);
    			}
            }
        } catch (ConnectionException e) {
            // The error is passed to the property consumer and whatever connector was built is
            // returned, which is null when construction itself failed.
            args.getPropertyConsumer().accept(ConnectionProperty.ERROR_MESSAGE, e.getLocalizedMessage());
        }
        return connector;
	}

    @Override
    public boolean supportsConnectPlugin(ConnectPluginType type) {
        // Accepts only plugin types in the ORACLE_AUTHENTICATION category.
        return ConnectPluginCategory.ORACLE_AUTHENTICATION.equals(type.getAddinCategory());
    }

	

}
