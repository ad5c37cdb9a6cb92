// Stand-in for the maker's wallet secret store: named secrets and connect-string credentials
// (connect string -> user name and password) kept as secret entries of the wallet's key store.
package oracle.security.pki;

import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.crypto.spec.SecretKeySpec;

public class OracleSecretStore {

    public static final String CONNECT_STRING = "oracle.security.client.connect_string";
    public static final String USERNAME = "oracle.security.client.username";
    public static final String PASSWORD = "oracle.security.client.password";

    private final KeyStore keyStore;
    private final char[] entryPassword;

    OracleSecretStore(KeyStore keyStore, char[] entryPassword) {
        this.keyStore = keyStore;
        this.entryPassword = entryPassword;
    }

    public Enumeration<String> internalAliases() throws OracleSecretStoreException {
        try {
            List<String> secrets = new ArrayList<>();
            for (String a : Collections.list(keyStore.aliases())) {
                if (keyStore.isKeyEntry(a)) {
                    secrets.add(a);
                }
            }
            Collections.sort(secrets);
            return Collections.enumeration(secrets);
        } catch (KeyStoreException e) {
            throw new OracleSecretStoreException(e.getMessage(), e);
        }
    }

    public boolean containsAlias(String alias) throws OracleSecretStoreException {
        try {
            return keyStore.isKeyEntry(key(alias));
        } catch (KeyStoreException e) {
            throw new OracleSecretStoreException(e.getMessage(), e);
        }
    }

    public char[] getSecret(String alias) throws OracleSecretStoreException {
        try {
            if (!keyStore.isKeyEntry(key(alias))) {
                return null;
            }
            byte[] raw = keyStore.getKey(key(alias), entryPassword).getEncoded();
            // the first byte is a marker so that empty secrets can be stored
            return new String(raw, 1, raw.length - 1, StandardCharsets.UTF_8).toCharArray();
        } catch (Exception e) {
            throw new OracleSecretStoreException(e.getMessage(), e);
        }
    }

    public void setSecret(String alias, char[] secret) throws OracleSecretStoreException {
        try {
            byte[] text = new String(secret).getBytes(StandardCharsets.UTF_8);
            byte[] raw = new byte[text.length + 1];
            raw[0] = 1;
            System.arraycopy(text, 0, raw, 1, text.length);
            keyStore.setEntry(key(alias), new KeyStore.SecretKeyEntry(new SecretKeySpec(raw, "AES")),
                    new KeyStore.PasswordProtection(entryPassword));
        } catch (KeyStoreException e) {
            throw new OracleSecretStoreException(e.getMessage(), e);
        }
    }

    public void deleteSecret(String alias) throws OracleSecretStoreException {
        try {
            keyStore.deleteEntry(key(alias));
        } catch (KeyStoreException e) {
            throw new OracleSecretStoreException(e.getMessage(), e);
        }
    }

    /** Adds a credential; the connect string must not have one yet. */
    public void createCredential(String connectString, String user, char[] password) throws OracleSecretStoreException {
        if (findCredential(connectString) > 0) {
            throw new OracleSecretStoreException("Credential already exists for " + connectString);
        }
        int n = 1;
        while (containsAlias(CONNECT_STRING + n)) {
            n++;
        }
        setSecret(CONNECT_STRING + n, connectString.toCharArray());
        setSecret(USERNAME + n, user.toCharArray());
        setSecret(PASSWORD + n, password);
    }

    /** Replaces the user name and password of an existing credential. */
    public void modifyCredential(String connectString, String user, char[] password) throws OracleSecretStoreException {
        int n = findCredential(connectString);
        if (n < 0) {
            throw new OracleSecretStoreException("No credential for " + connectString);
        }
        setSecret(USERNAME + n, user.toCharArray());
        setSecret(PASSWORD + n, password);
    }

    public void deleteCredential(String connectString) throws OracleSecretStoreException {
        int n = findCredential(connectString);
        if (n < 0) {
            throw new OracleSecretStoreException("No credential for " + connectString);
        }
        deleteSecret(CONNECT_STRING + n);
        deleteSecret(USERNAME + n);
        deleteSecret(PASSWORD + n);
    }

    /** The connect strings that have credentials. */
    public List<String> getCredentialConnectStrings() throws OracleSecretStoreException {
        List<String> out = new ArrayList<>();
        for (String a : Collections.list(internalAliases())) {
            if (a.startsWith(CONNECT_STRING)) {
                out.add(new String(getSecret(a)));
            }
        }
        return out;
    }

    /** The user name for a connect string (any case), or null. */
    public String getCredentialUser(String connectString) throws OracleSecretStoreException {
        int n = findCredential(connectString);
        return n < 0 ? null : new String(getSecret(USERNAME + n));
    }

    /** The password for a connect string (any case), or null. */
    public char[] getCredentialPassword(String connectString) throws OracleSecretStoreException {
        int n = findCredential(connectString);
        return n < 0 ? null : getSecret(PASSWORD + n);
    }

    private int findCredential(String connectString) throws OracleSecretStoreException {
        for (String a : Collections.list(internalAliases())) {
            if (a.startsWith(CONNECT_STRING) && new String(getSecret(a)).equalsIgnoreCase(connectString)) {
                return Integer.parseInt(a.substring(CONNECT_STRING.length()));
            }
        }
        return -1;
    }

    /** Key store aliases are case-insensitive in PKCS12, so they are kept in lower case. */
    private static String key(String alias) {
        return alias.toLowerCase(java.util.Locale.ROOT);
    }
}
