/**
 * Opens the module for reflection, declares its database, JSON, PKI and Guava dependencies, and
 * registers three SQLcl command services.
 */
open module oracle.dbtools.extension.blockchain {
	requires java.sql;
	requires oracle.dbtools.common;
	requires com.oracle.security.oraclepki;
	requires jakarta.json;
	requires com.oracle.database.jdbc;
	requires com.google.common;

	provides oracle.dbtools.extension.SQLCLService with oracle.dbtools.sqlcl.commands.blockchain.BlockchainCommand,
			oracle.dbtools.sqlcl.commands.blockchain.ImmutableCommand,
			oracle.dbtools.sqlcl.commands.blockchain.CertificateCommand;
}
