// Stand-in for the maker's PKI security provider; it is registered under the name "OraclePKI".
// Wallets of the stand-in (OracleWallet) are plain PKCS12 key stores, so it adds no algorithms.
package oracle.security.pki;

import java.security.Provider;

public final class OraclePKIProvider extends Provider {

    private static final long serialVersionUID = 1L;

    public OraclePKIProvider() {
        super("OraclePKI", "1.0", "Stand-in wallet provider (wallets are PKCS12 key stores)");
    }
}
