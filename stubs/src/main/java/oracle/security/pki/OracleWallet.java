// Stand-in for the maker's wallet: a folder holding ewallet.p12 (a PKCS12 key store protected by
// the wallet password) and/or cwallet.sso (the same store, auto-login: opened without a password).
// Certificates live in the key store; secrets and credentials in its OracleSecretStore.
package oracle.security.pki;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.security.GeneralSecurityException;
import java.security.KeyStore;

public class OracleWallet {

    public static final String AUTO_LOGIN_FILE = "cwallet.sso";
    public static final String PKCS12_FILE = "ewallet.p12";

    /** Key that guards auto-login wallets and the secret entries inside every wallet. */
    private static final char[] AUTO_LOGIN_KEY = "dbtools-auto-login".toCharArray();

    private KeyStore keyStore;
    private char[] password;
    private Path location;
    private boolean autoLogin;

    public OracleWallet() {
    }

    /** True when the folder holds a wallet file. */
    public boolean exists(String dir) {
        Path d = Paths.get(dir);
        return Files.isRegularFile(d.resolve(AUTO_LOGIN_FILE)) || Files.isRegularFile(d.resolve(PKCS12_FILE));
    }

    /** Starts a new empty password-protected wallet (saved with saveAs). */
    public void create(char[] password) throws IOException {
        this.keyStore = emptyStore();
        this.password = password == null ? null : password.clone();
        this.autoLogin = false;
    }

    /** Starts a new empty auto-login wallet. */
    public void createSSO() throws IOException {
        this.keyStore = emptyStore();
        this.password = null;
        this.autoLogin = true;
    }

    /**
     * Opens the wallet in the folder: with a password, ewallet.p12 is read (falling back to
     * cwallet.sso); without one, cwallet.sso.
     */
    public void open(String dir, char[] password) throws IOException {
        Path d = Paths.get(dir);
        if (Files.isRegularFile(d) ) {
            d = d.getParent();
        }
        Path p12 = d.resolve(PKCS12_FILE);
        Path sso = d.resolve(AUTO_LOGIN_FILE);
        if (password != null && password.length > 0 && Files.isRegularFile(p12)) {
            keyStore = load(p12, password);
            this.password = password.clone();
            autoLogin = false;
        } else if (Files.isRegularFile(sso)) {
            keyStore = load(sso, AUTO_LOGIN_KEY);
            this.password = password == null ? null : password.clone();
            autoLogin = true;
        } else if (Files.isRegularFile(p12)) {
            throw new IOException("The wallet at " + d + " needs a password");
        } else {
            throw new IOException("No wallet found at " + d);
        }
        location = d;
    }

    public KeyStore getKeyStore() {
        return keyStore;
    }

    public void setKeyStore(KeyStore keyStore) {
        this.keyStore = keyStore;
    }

    public OracleSecretStore getSecretStore() throws IOException {
        requireOpen();
        return new OracleSecretStore(keyStore, AUTO_LOGIN_KEY);
    }

    /** Saves to the folder it was opened from or last saved to. */
    public void save() throws IOException {
        if (location == null) {
            throw new IOException("The wallet has no location yet; use saveAs");
        }
        saveAs(location.toString());
    }

    /** Writes ewallet.p12 when the wallet has a password, and cwallet.sso when it is auto-login. */
    public void saveAs(String dir) throws IOException {
        requireOpen();
        Path d = Paths.get(dir);
        Files.createDirectories(d);
        if (password != null && password.length > 0) {
            store(d.resolve(PKCS12_FILE), password);
        }
        if (autoLogin || password == null || password.length == 0) {
            store(d.resolve(AUTO_LOGIN_FILE), AUTO_LOGIN_KEY);
        }
        location = d;
    }

    /** Adds an auto-login copy (cwallet.sso) next to the password-protected one. */
    public void saveSSO() throws IOException {
        autoLogin = true;
        save();
    }

    /** Local auto-login: kept as an ordinary auto-login wallet. */
    public void saveLSSO() throws IOException {
        saveSSO();
    }

    public boolean isAutoLogin() {
        return autoLogin;
    }

    private void requireOpen() throws IOException {
        if (keyStore == null) {
            throw new IOException("The wallet is not open");
        }
    }

    private static KeyStore emptyStore() throws IOException {
        try {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            return ks;
        } catch (GeneralSecurityException e) {
            throw new IOException(e);
        }
    }

    private static KeyStore load(Path file, char[] pw) throws IOException {
        try (InputStream in = Files.newInputStream(file)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(in, pw);
            return ks;
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot open wallet " + file + ": " + e.getMessage(), e);
        }
    }

    private void store(Path file, char[] pw) throws IOException {
        try (OutputStream out = Files.newOutputStream(file)) {
            keyStore.store(out, pw);
        } catch (GeneralSecurityException e) {
            throw new IOException("Cannot write wallet " + file + ": " + e.getMessage(), e);
        }
    }
}
