package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import oracle.dbtools.raptor.newscriptrunner.commands.connect.StringProperty;

/**
 * The Kerberos configuration file used by Kerberos authentication.
 */
public enum Krb5ConfigProperty implements StringProperty {
	/**
	 * Passed to the driver as oracle.net.kerberos5_conf when it is not empty.
	 */
	KRB5_CONFIG
}
