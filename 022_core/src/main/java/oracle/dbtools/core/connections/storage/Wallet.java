package oracle.dbtools.core.connections.storage;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.Base64;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;
import java.util.Properties;
import java.util.TreeMap;

import oracle.dbtools.core.secrets.BinarySecret;
import oracle.dbtools.core.secrets.TextSecret;
import oracle.security.pki.OracleWallet;

/**
 * The secrets of a saved connection, kept in its {@code credentials.sso} file. The file holds
 * one line per secret ({@code alias=base64 of the UTF-8 bytes}) under a marker line; a file in
 * any other format (e.g. a real auto-login wallet) is carried along unchanged but yields no
 * secrets.
 */
public final class Wallet {
    /** Alias of the connection's password. */
    public static final String PASSWORD_ALIAS = "password";

    /**
     * Must start the file. Its leading '#' makes Properties.load skip it as a comment, so it never
     * reads as a secret.
     */
    private static final String MARKER = "# dbtools connection credentials";

    /**
     * A TreeMap keeps aliases sorted, so the written file has a stable order.
     */
    private final Map<String, byte[]> secrets;
    private final byte[] foreignContent;

    private Wallet(Map<String, byte[]> secrets, byte[] foreignContent) {
        // Read-only view. getSecret hands out clones of the stored arrays.
        this.secrets = Collections.unmodifiableMap(secrets);
        this.foreignContent = foreignContent;
    }

    public static Wallet createEmptyWallet() {
        return new Wallet(new TreeMap<>(), null);
    }

    /** A wallet holding the password; an absent password gives an empty wallet. */
    public static Wallet ofPassword(final TextSecret password) {
        final Map<String, byte[]> map = new TreeMap<>();
        if (password != null && password.isPresent()) {
            // The BinarySecret is closed once its bytes are taken.
            try (BinarySecret bytes = password.asSecret()) {
                map.put(PASSWORD_ALIAS, bytes.toByteArray());
            }
        }
        return new Wallet(map, null);
    }

    /** Reads a wallet file. */
    public static Wallet createWallet(final Path file) throws IOException {
        final byte[] content = Files.readAllBytes(file);
        final String text = new String(content, StandardCharsets.UTF_8);
        // Any file that does not begin with the marker, including an empty one, is kept byte for
        // byte and yields no secrets.
        if (!text.startsWith(MARKER)) {
            return new Wallet(new TreeMap<>(), content);
        }
        final Properties p = new Properties();
        p.load(new InputStreamReader(new ByteArrayInputStream(content), StandardCharsets.UTF_8));
        final Map<String, byte[]> map = new TreeMap<>();
        for (String alias : p.stringPropertyNames()) {
            try {
                // Trim drops trailing spaces or a stray '\r'. One invalid Base64 value fails the
                // whole read.
                map.put(alias, Base64.getDecoder().decode(p.getProperty(alias).trim()));
            } catch (IllegalArgumentException e) {
                throw new IOException("Malformed credentials file " + file, e);
            }
        }
        return new Wallet(map, null);
    }

    /**
     * Takes the secret entries of an open Oracle wallet; an entry whose alias names a password
     * becomes the connection's password.
     */
    public static Wallet createWallet(final OracleWallet wallet) throws IOException {
        final Map<String, byte[]> map = new TreeMap<>();
        try {
            final KeyStore ks = wallet.getKeyStore();
            // Entries are read with an empty protection password, so the wallet must already be
            // open.
            final KeyStore.PasswordProtection none = new KeyStore.PasswordProtection(new char[0]);
            for (Enumeration<String> e = ks.aliases(); e.hasMoreElements();) {
                final String alias = e.nextElement();
                if (ks.entryInstanceOf(alias, KeyStore.SecretKeyEntry.class)) {
                    final KeyStore.Entry entry = ks.getEntry(alias, none);
                    final byte[] value = ((KeyStore.SecretKeyEntry) entry).getSecretKey().getEncoded();
                    // The first alias containing "password", in any case (e.g. "db.Password"),
                    // becomes the password. Later matching aliases keep their own name, except one
                    // named exactly "password", which overwrites it.
                    final String key = alias.toLowerCase().contains(PASSWORD_ALIAS) && !map.containsKey(PASSWORD_ALIAS)
                            ? PASSWORD_ALIAS : alias;
                    map.put(key, value);
                }
            }
        } catch (Exception e) {
            // Any keystore failure is reported as an IOException.
            throw new IOException(e.getLocalizedMessage(), e);
        }
        return new Wallet(map, null);
    }

    /** Writes the wallet in the file format above; the stream is flushed, not closed. */
    public static void writeWallet(final Wallet wallet, final OutputStream out) throws IOException {
        // Foreign content is written back unchanged; such a wallet holds no secrets.
        if (wallet.foreignContent != null) {
            out.write(wallet.foreignContent);
            out.flush();
            return;
        }
        // The writer is not closed, so the caller's stream stays open.
        final Writer w = new OutputStreamWriter(out, StandardCharsets.UTF_8);
        w.write(MARKER);
        w.write(System.lineSeparator());
        for (Map.Entry<String, byte[]> e : wallet.secrets.entrySet()) {
            w.write(e.getKey());
            w.write('=');
            // Base64 keeps each value on one line. Its '=' padding survives because Properties
            // splits at the first separator.
            w.write(Base64.getEncoder().encodeToString(e.getValue()));
            w.write(System.lineSeparator());
        }
        w.flush();
    }

    /** A fresh copy of the password (close it after use); absent when none is kept. */
    public TextSecret getPassword() {
        return getSecret(PASSWORD_ALIAS);
    }

    /** A fresh copy of the secret under the alias; absent when there is none. */
    public TextSecret getSecret(final String alias) {
        final byte[] value = secrets.get(alias);
        if (value == null) {
            return TextSecret.none();
        }
        // A clone, so the caller's secret does not share the stored array.
        return TextSecret.of(BinarySecret.of(value.clone()));
    }

    public boolean hasPassword() {
        return secrets.containsKey(PASSWORD_ALIAS);
    }

    public boolean isEmpty() {
        // A foreign file counts as content even though it yields no secrets.
        return secrets.isEmpty() && foreignContent == null;
    }
}
