/*
 * Adds the OraclePKI security provider once, at the lowest preference: a position past the end
 * such as Integer.MAX_VALUE makes Security append it last.
 */
package oracle.dbtools.core.jdbc.wallet;

import java.security.Security;

import oracle.security.pki.OraclePKIProvider;

public final class OraclePkiProviderSupport {

	private static final String ORACLE_PKI_PROVIDER_NAME = "OraclePKI";

	private OraclePkiProviderSupport() {
		super();
	}

	public static synchronized void registerAsLastProvider() {
		if (Security.getProvider(ORACLE_PKI_PROVIDER_NAME) == null) {
			Security.insertProviderAt(new OraclePKIProvider(), Integer.MAX_VALUE);
		}
	}

}
