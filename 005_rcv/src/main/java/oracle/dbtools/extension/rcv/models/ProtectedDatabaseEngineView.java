/*
 * Carries a protected database's settings as plain values: its unique name, location, wallet and
 * credential alias, channel limit, preferred backup site, versions, encryption algorithm and
 * backup flags. Instances come only from the nested Builder. Its constructor takes the unique
 * name, chained calls set any other value, and build hands the builder to the private constructor,
 * which copies each field across. Values never set keep Java defaults: null for strings, 0 for
 * ints and false for booleans.
 */
package oracle.dbtools.extension.rcv.models;

public class ProtectedDatabaseEngineView {
    /**
     * Fields are assigned only in the private constructor, and the class offers getters alone. A
     * built view therefore keeps the values the builder held when build ran.
     */
    private String dbUniqueName;
    private String libraLocation;
    private String walletLocation;
    private String credentialAlias;
    private int maxChannels;
    private String preferredBackupSite;
    private String databaseVersion;
    private String rmanVersion;
    private String fleetAgentVersion;
    private int archivalBackupInterval;
    private String encryptionAlgorithm;
    private boolean uploadPermission;
    private boolean levelOneBackup;

    /**
     * The values are copied at build time. Changing the builder afterwards does not alter a view
     * already built, and one builder can produce several views.
     */
    private ProtectedDatabaseEngineView(Builder builder) {
        this.dbUniqueName = builder.dbUniqueName;
        this.libraLocation = builder.libraLocation;
        this.walletLocation = builder.walletLocation;
        this.credentialAlias = builder.credentialAlias;
        this.maxChannels = builder.maxChannels;
        this.preferredBackupSite = builder.preferredBackupSite;
        this.archivalBackupInterval = builder.archivalBackupInterval;
        this.encryptionAlgorithm = builder.encryptionAlgorithm;
        this.uploadPermission = builder.uploadPermission;
        this.databaseVersion = builder.databaseVersion;
        this.rmanVersion = builder.rmanVersion;
        this.fleetAgentVersion = builder.fleetAgentVersion;
        this.levelOneBackup = builder.levelOneBackup;
    }

    public String getDbUniqueName() {
        return dbUniqueName;
    }

    public String getLibraLocation() {
        return libraLocation;
    }

    public String getWalletLocation() {
        return walletLocation;
    }

    public String getCredentialAlias() {
        return credentialAlias;
    }

    public int getMaxChannels() {
        return maxChannels;
    }

    public String getPreferredBackupSite() {
        return preferredBackupSite;
    }

    public int getArchivalBackupInterval() {
        return archivalBackupInterval;
    }

    public String getEncryptionAlgorithm() {
        return encryptionAlgorithm;
    }

    public boolean getUploadPermission() {
        return uploadPermission;
    }

    public String getDatabaseVersion() {
        return databaseVersion;
    }

    public String getRmanVersion() {
        return rmanVersion;
    }

    public String getFleetAgentVersion() {
        return fleetAgentVersion;
    }

    public boolean getLevelOneBackup() {
        return levelOneBackup;
    }

    /**
     * Each setter returns the builder for chaining. Nothing is validated, so the unique name may
     * be null and maxChannels or archivalBackupInterval may be zero or negative.
     */
    public static class Builder {
        private String dbUniqueName;
        private String libraLocation;
        private String walletLocation;
        private String credentialAlias;
        private int maxChannels;
        private String preferredBackupSite;
        private String databaseVersion;
        private String rmanVersion;
        private String fleetAgentVersion;
        private int archivalBackupInterval;
        private String encryptionAlgorithm;
        private boolean uploadPermission;
        private boolean levelOneBackup;

        /**
         * The unique name is the only value required up front. Every other value is optional and
         * may be set in any order.
         */
        public Builder(String dbUniqueName) {
            this.dbUniqueName = dbUniqueName;
        }

        public Builder libraLocation(String libraLocation) {
            this.libraLocation = libraLocation;
            return this;
        }
        
        public Builder walletLocation(String walletLocation) {
            this.walletLocation = walletLocation;
            return this;
        }

        public Builder credentialAlias(String credentialAlias) {
            this.credentialAlias = credentialAlias;
            return this;
        }

        public Builder maxChannels(int maxChannels) {
            this.maxChannels = maxChannels;
            return this;
        }

        /**
         * The parameter name differs from the field, but the value is stored in
         * preferredBackupSite and returned by getPreferredBackupSite.
         */
        public Builder preferredBackupSite(String preferredLocation) {
            this.preferredBackupSite = preferredLocation;
            return this;
        }

        public Builder databaseVersion(String databaseVersion) {
            this.databaseVersion = databaseVersion;
            return this;
        }

        public Builder rmanVersion(String rmanVersion) {
            this.rmanVersion = rmanVersion;
            return this;
        }

        public Builder fleetAgentVersion(String fleetAgentVersion) {
            this.fleetAgentVersion = fleetAgentVersion;
            return this;
        }

        public Builder archivalBackupInterval(int minutes) {
            this.archivalBackupInterval = minutes;
            return this;
        }

        public Builder encryptionAlgorithm(String algorithm) {
            this.encryptionAlgorithm = algorithm;
            return this;
        }

        public Builder uploadPermission(boolean allowed) {
            this.uploadPermission = allowed;
            return this;
        }

        public Builder levelOneBackup(boolean levelOneBackup) {
            this.levelOneBackup = levelOneBackup;
            return this;
        }
          
        /**
         * May be called more than once. Each call yields a new, separate view built from the
         * builder's current values.
         */
        public ProtectedDatabaseEngineView build() {
            return new ProtectedDatabaseEngineView(this);
        }
    }
}
