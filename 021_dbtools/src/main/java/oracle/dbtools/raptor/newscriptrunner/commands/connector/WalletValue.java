package oracle.dbtools.raptor.newscriptrunner.commands.connector;

import oracle.dbtools.core.jdbc.wallet.OracleWalletArchive;

/**
 * A cloud wallet read from a file: where it came from and its contents.
 */
public class WalletValue {

	private final String location;
	private final OracleWalletArchive archive;

	public WalletValue(String location, OracleWalletArchive archive) {
		this.location = location;
		this.archive = archive;
	}

	public String getLocation() {
		return location;
	}

	public OracleWalletArchive getArchive() {
		return archive;
	}

	/**
	 * Shows the location only, so the wallet appears by where it came from and never by its
	 * contents.
	 */
	@Override
	public String toString() {
		return location;
	}
}
