/*
 * Builds the driver properties for Kerberos from the property values it was given, reading them
 * only when getAdditionalProperties is called. Each call returns a new Properties object.
 */
package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import java.util.Properties;

import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectPlugin;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.ConnectorArgs;
import oracle.dbtools.raptor.newscriptrunner.commands.connect.PropertyValues;

/**
 * Asks the driver for Kerberos authentication, with the credential cache and configuration file
 * when they are given.
 */
public class KerberosConnectPlugin implements ConnectPlugin {

	private final PropertyValues properties;

	public KerberosConnectPlugin(ConnectorArgs args) {
		this.properties = args.getPropertyValues();
	}

	@Override
	public Properties getAdditionalProperties() {
		Properties props = new Properties();
		// This entry is set on every call, even when neither Kerberos property has a value.
		props.setProperty("oracle.net.authentication_services", "(KERBEROS5)");
		String ccName = properties.getValueOf(Krb5CCNameProperty.KRB5CCNAME);
		// A null or empty value leaves the driver key out rather than setting it to an empty
		// string. For example, with only KRB5_CONFIG given the result holds two entries.
		if (ccName != null && !ccName.isEmpty()) {
			props.setProperty("oracle.net.kerberos5_cc_name", ccName);
		}
		String config = properties.getValueOf(Krb5ConfigProperty.KRB5_CONFIG);
		if (config != null && !config.isEmpty()) {
			props.setProperty("oracle.net.kerberos5_conf", config);
		}
		return props;
	}
}
