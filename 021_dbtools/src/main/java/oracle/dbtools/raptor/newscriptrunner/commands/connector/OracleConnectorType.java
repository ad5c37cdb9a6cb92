package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorArgs;

/**
 * The usual connector: user/password@connect_identifier [as role], through the Oracle JDBC
 * driver. Connections made with it may be saved under a name.
 */
public class OracleConnectorType extends OracleStandardFormConnectorType {

	public static final String NAME = "ORACLE";

	public OracleConnectorType() {
		super(createSelectorProperty(NAME, null));
		// These options come on top of those of the standard form connector type.
		addProperty(CloudConfigProperty.CLOUDCONFIG);
		addProperty(NameProperty.SAVE);
		addProperty(SavePasswordFlag.SAVEPWD);
		addProperty(ReplaceFlag.REPLACE);
	}

	@Override
	public String getName() {
		return NAME;
	}

	@Override
	protected OracleStandardFormConnector createConnectorImpl(ConnectorArgs args) {
		// Connections of this type are made by OracleConnector.
		return new OracleConnector(args);
	}
}
