/*
 * Base for authentication plugin types. The selector flag passed to the constructor is kept by the
 * parent type and is also returned as the plugin's selector property. Every subclass reports the
 * Oracle authentication category unless it overrides getAddinCategory.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectPluginCategory;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectPluginType;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.FlagProperty;

/**
 * Base of plugins that choose how an Oracle connection authenticates.
 */
public abstract class AuthenticationPluginType extends AbstractConnectOptionType implements ConnectPluginType {

	protected AuthenticationPluginType(FlagProperty selector) {
		super(selector);
	}

	@Override
	public FlagProperty getSelectorProperty() {
		return selector;
	}

	@Override
	public ConnectPluginCategory getAddinCategory() {
		return ConnectPluginCategory.ORACLE_AUTHENTICATION;
	}
}
