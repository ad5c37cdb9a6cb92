/*
 * Holds one wallet credential and is created only through its Builder. build copies the builder's
 * four fields into a new entry, and any field that was never set stays null.
 */
package oracle.dbtools.extension.rcv.models;

public class WalletEntry {

    /**
     * Set by the builder but not exposed by any getter in this class.
     */
    private String id;
    private String username;
    /**
     * The array reference is stored exactly as passed to the builder, so later changes to that
     * array show through getPassword.
     */
    private char[] password;
    private String credentialAlias;

    private WalletEntry(Builder builder) {
        this.id = builder.id;
        this.username = builder.username;
        this.password = builder.password;
        this.credentialAlias = builder.credentialAlias;
    }

    public String getUserName() {
        return this.username;
    }

    public char[] getPassword() {
        return this.password;
    }

    public String getCredentialAlias() { return this.credentialAlias; }

    /**
     * Each setter returns the builder for chaining; setting the same field twice keeps the last
     * value.
     */
    public static class Builder {
        private String id;
        private String username;
        private char[] password;
        private String credentialAlias;

        public Builder() { }

        public Builder id(String id) {
            this.id = id;
            return this;
        }

        public Builder username(String username) {
            this.username = username;
            return this;
        }

        public Builder password(char[] password) {
            this.password = password;
            return this;
        }

        public Builder credentialAlias(String alias) {
            this.credentialAlias = alias;
            return this;
        }

        public WalletEntry build() {
            return new WalletEntry(this);
        }
    }

}
