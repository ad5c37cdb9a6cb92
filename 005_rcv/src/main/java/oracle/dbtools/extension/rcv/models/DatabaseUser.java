package oracle.dbtools.extension.rcv.models;

import java.io.IOException;
import java.nio.file.Path;

import oracle.dbtools.core.secrets.BinarySecret;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.extension.rcv.utils.WalletManager;
import oracle.security.pki.OracleSecretStoreException;
import oracle.security.pki.OracleWallet;

/**
 * This class models all database users or users that interact with the database such as the OS owner.
 *
 */
public class DatabaseUser {

	private final String username;

	private final TextSecret password;
	
	public DatabaseUser(String username, TextSecret password) {
		this.username = username;
		// The secret is copied so later changes to the caller's secret do not affect this user; a
		// null password becomes an empty secret instead of null.
		this.password = password == null ? TextSecret.none() : TextSecret.of(BinarySecret.copyOf(password.asSecret()));
	}

	/**
	 * Writes the cached credential to an Oracle Wallet located at {@code walletLocation} and
	 * associates it with the supplied wallet alias.
	 *
	 * @param walletLocation local directory containing the wallet
	 * @param walletAlias wallet alias associated with the credential
	 * @throws IOException when the wallet cannot be created or accessed
	 * @throws OracleSecretStoreException when wallet persistence fails
	 */
	public void storePassword(String walletLocation, String walletAlias)
			throws IOException, OracleSecretStoreException {
		// The wallet at the given location is created or opened first, then the credential is
		// added to it under the alias.
		OracleWallet wallet = WalletManager.createWallet(walletLocation);
		storePassword(wallet, walletAlias);
	}

	/**
	 * Persists the cached username/password pair into the provided wallet under the specified alias.
	 *
	 * @param wallet wallet instance that will store the credentials
	 * @param walletAlias alias used to identify the credential entry
	 */
	public void storePassword(OracleWallet wallet, String walletAlias) {
		WalletManager.addCredential(wallet, this.username, this.password, walletAlias);
	}

	/**
	 * This overload takes no action and stores nothing.
	 */
	public void storePassword(Path walletLocation, String walletAlias) {
	}

}
