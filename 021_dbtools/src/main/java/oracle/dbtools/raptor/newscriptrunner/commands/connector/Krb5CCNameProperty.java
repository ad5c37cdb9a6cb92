package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import oracle.dbtools.raptor.newscriptrunner.commands.connect.StringProperty;

/**
 * The Kerberos credential cache used by Kerberos authentication.
 */
public enum Krb5CCNameProperty implements StringProperty {
	/**
	 * Passed to the driver as oracle.net.kerberos5_cc_name when it is not empty.
	 */
	KRB5CCNAME
}
