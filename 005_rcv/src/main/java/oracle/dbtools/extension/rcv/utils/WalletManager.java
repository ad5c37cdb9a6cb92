package oracle.dbtools.extension.rcv.utils;

import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.KeyStoreException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import oracle.dbtools.core.secrets.TextSecret;
import oracle.dbtools.extension.rcv.models.WalletEntry;
import oracle.dbtools.extension.rcv.workflows.Result;
import oracle.security.pki.OracleSecretStore;
import oracle.security.pki.OracleSecretStoreException;
import oracle.security.pki.OracleWallet;

/**
 * Auto-login wallets (cwallet.sso) that hold the credentials rcv uses: each credential is a
 * connect string (the alias) with a user name and a password. Failures are raised as
 * FleetAgentException.
 */
public class WalletManager {

    /**
     * Only static helpers, so no instances are made.
     */
    private WalletManager() {
    }

    /**
     * Opens the auto-login wallet in the directory, creating the directory and an empty wallet
     * when there is none.
     */
    public static OracleWallet createWallet(String walletLocation) {
        try {
            OracleWallet wallet = new OracleWallet();
            if (wallet.exists(walletLocation)) {
                // Auto-login wallets open without a password, hence the null.
                wallet.open(walletLocation, null);
            } else {
                // The directory must exist before saveAs writes the wallet into it;
                // createDirectories does nothing when it is already there.
                Files.createDirectories(Paths.get(walletLocation));
                // createSSO makes an auto-login wallet, which is why every later open can pass a
                // null password.
                wallet.createSSO();
                wallet.saveAs(walletLocation);
            }
            return wallet;
        } catch (IOException e) {
            throw Result.walletCreateWalletException(walletLocation, e);
        }
    }

    /**
     * Opens the existing auto-login wallet in the directory.
     */
    public static OracleWallet getWallet(String walletLocation) {
        try {
            OracleWallet wallet = new OracleWallet();
            wallet.open(walletLocation, null);
            return wallet;
        } catch (IOException e) {
            throw Result.walletWalletWorkException(walletLocation, e);
        }
    }

    /**
     * Whether an auto-login wallet exists in the directory and can be opened.
     */
    public static boolean walletIsAccessible(String walletLocation) {
        try {
            OracleWallet wallet = new OracleWallet();
            if (!wallet.exists(walletLocation)) {
                return false;
            }
            wallet.open(walletLocation, null);
            // Listing the aliases forces the secret store to load, so a wallet that exists but
            // whose store cannot be read returns false.
            wallet.getSecretStore().internalAliases();
            return true;
        } catch (IOException | OracleSecretStoreException e) {
            return false;
        }
    }

    /**
     * The WALLET_ROOT parameter of the database, or null when it is not set or cannot be read.
     */
    public static String getWalletRoot(Connection conn) {
        if (conn == null) {
            return null;
        }
        try (Statement stmt = conn.createStatement();
             ResultSet rs = stmt.executeQuery("select value from v$parameter where name = 'wallet_root'")) {
            // Only the first row is read; no row gives null, the same as an unset parameter.
            return rs.next() ? rs.getString(1) : null;
        } catch (SQLException e) {
            // A read error is reported as null, the same as an unset value.
            return null;
        }
    }

    /**
     * Copies every credential of the wallet in {@code sourceLocation} into the wallet in
     * {@code destinationLocation} (created when missing).
     */
    public static void migrateWallet(String sourceLocation, String destinationLocation) {
        OracleWallet source = getWallet(sourceLocation);
        OracleWallet destination = createWallet(destinationLocation);
        try {
            OracleSecretStore sourceStore = source.getSecretStore();
            OracleSecretStore destinationStore = destination.getSecretStore();
            for (String alias : sourceStore.getCredentialConnectStrings()) {
                String user = sourceStore.getCredentialUser(alias);
                char[] password = sourceStore.getCredentialPassword(alias);
                // Existing aliases are modified rather than created again, so a rerun updates them
                // in place.
                if (destinationStore.getCredentialUser(alias) != null) {
                    destinationStore.modifyCredential(alias, user, password);
                } else {
                    destinationStore.createCredential(alias, user, password);
                }
                // The plaintext copy is cleared as soon as it has been written to the destination.
                TextSecret.erase(password);
            }
            // Nothing reaches disk until every alias is copied, so a failure inside the loop
            // leaves the destination file as it was.
            destination.save();
        } catch (IOException | OracleSecretStoreException e) {
            throw Result.walletMigrationError(sourceLocation, destinationLocation);
        }
    }

    /**
     * Every credential of the wallet, keyed by its alias (connect string).
     */
    public static HashMap<String, WalletEntry> getWalletEntries(OracleWallet wallet) {
        HashMap<String, WalletEntry> entries = new HashMap<>();
        try {
            OracleSecretStore store = wallet.getSecretStore();
            for (String alias : store.getCredentialConnectStrings()) {
                // The alias is the map key, the id and the credential alias, so each connect
                // string appears once.
                entries.put(alias, new WalletEntry.Builder()
                        .id(alias)
                        .credentialAlias(alias)
                        .username(store.getCredentialUser(alias))
                        .password(store.getCredentialPassword(alias))
                        .build());
            }
        } catch (IOException | OracleSecretStoreException e) {
            throw Result.walletStoreWorkException(e.getMessage(), e);
        }
        return entries;
    }

    /**
     * Adds a trusted certificate (PEM or DER file) to the wallet and saves it.
     */
    public static void addCertificate(OracleWallet wallet, Path certificatePath) {
        try (InputStream in = Files.newInputStream(certificatePath)) {
            Certificate certificate = CertificateFactory.getInstance("X.509").generateCertificate(in);
            // The file name becomes the certificate alias, so a second file with the same name
            // replaces the earlier entry.
            String alias = certificatePath.getFileName().toString();
            wallet.getKeyStore().setCertificateEntry(alias, certificate);
            wallet.save();
        } catch (IOException | CertificateException | KeyStoreException e) {
            throw Result.walletStoreWorkException(e.getMessage(), e);
        }
    }

    /**
     * Stores (or replaces) the credential for the alias and saves the wallet.
     */
    public static void addCredential(OracleWallet wallet, String username, TextSecret password, String alias) {
        // A null or absent secret is stored as an empty password; working on a clone means the
        // erase below clears only this copy.
        char[] chars = password == null || !password.isPresent() ? new char[0] : password.map(c -> c.clone());
        try {
            OracleSecretStore store = wallet.getSecretStore();
            if (store.getCredentialUser(alias) != null) {
                store.modifyCredential(alias, username, chars);
            } else {
                store.createCredential(alias, username, chars);
            }
            wallet.save();
        } catch (IOException | OracleSecretStoreException e) {
            throw Result.walletStoreWorkException(e.getMessage(), e);
        } finally {
            // Runs on success and on failure, so the plaintext copy never outlives the call.
            TextSecret.erase(chars);
        }
    }

    public static void deleteCredential(OracleWallet wallet, String alias)
            throws OracleSecretStoreException, IOException {
        // Unlike the other helpers, wallet errors reach the caller as checked exceptions, not as
        // FleetAgentException.
        deleteCredentials(wallet, List.of(alias));
    }

    /**
     * Deletes the credentials of the aliases that exist and saves the wallet.
     */
    public static void deleteCredentials(OracleWallet wallet, List<String> aliases)
            throws OracleSecretStoreException, IOException {
        OracleSecretStore store = wallet.getSecretStore();
        for (String alias : aliases) {
            // Aliases without a credential are skipped, so a missing alias is not an error; the
            // wallet is saved even when nothing was deleted.
            if (store.getCredentialUser(alias) != null) {
                store.deleteCredential(alias);
            }
        }
        wallet.save();
    }

    /**
     * The aliases whose credential belongs to the user (user names compared ignoring case).
     */
    public static List<String> getAliasesForUser(OracleWallet wallet, String username) {
        List<String> aliases = new ArrayList<>();
        for (WalletEntry entry : getWalletEntries(wallet).values()) {
            // Entries without a user name never match, and a null username matches nothing because
            // equalsIgnoreCase(null) is false.
            if (entry.getUserName() != null && entry.getUserName().equalsIgnoreCase(username)) {
                aliases.add(entry.getCredentialAlias());
            }
        }
        return aliases;
    }

    public static boolean walletContainsUser(OracleWallet wallet, String username) {
        return !getAliasesForUser(wallet, username).isEmpty();
    }

    /**
     * The password of the first credential of the user, or null.
     */
    public static char[] getSecretForUser(OracleWallet wallet, String username) {
        // Entries come from a HashMap, so when the user has several aliases, which password is
        // returned follows map order.
        for (WalletEntry entry : getWalletEntries(wallet).values()) {
            if (entry.getUserName() != null && entry.getUserName().equalsIgnoreCase(username)) {
                return entry.getPassword();
            }
        }
        return null;
    }

    /**
     * The password stored for the alias, or null.
     */
    public static char[] getSecretForAlias(OracleWallet wallet, String alias) {
        try {
            return wallet.getSecretStore().getCredentialPassword(alias);
        } catch (IOException | OracleSecretStoreException e) {
            throw Result.walletStoreWorkException(e.getMessage(), e);
        }
    }
}
