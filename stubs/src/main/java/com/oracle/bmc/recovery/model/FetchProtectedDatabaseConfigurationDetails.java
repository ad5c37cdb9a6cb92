// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.FetchProtectedDatabaseConfigurationDetails.
package com.oracle.bmc.recovery.model;

import com.oracle.bmc.http.client.internal.ExplicitlySetBmcModel;

/** FetchProtectedDatabaseConfigurationDetails */
public class FetchProtectedDatabaseConfigurationDetails extends ExplicitlySetBmcModel {
    private ConfigurationType configurationType;

    public FetchProtectedDatabaseConfigurationDetails() {
    }

    public ConfigurationType getConfigurationType() {
        return configurationType;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private ConfigurationType configurationType;

        public Builder configurationType(ConfigurationType configurationType) {
            this.configurationType = configurationType;
            return this;
        }

        /**
         * Copies configurationType even when unset, where the SDK copy takes it only if the source
         * marked it explicitly set; build likewise marks nothing.
         */
        public Builder copy(FetchProtectedDatabaseConfigurationDetails o) {
            this.configurationType = o.configurationType;
            return this;
        }

        public FetchProtectedDatabaseConfigurationDetails build() {
            FetchProtectedDatabaseConfigurationDetails o = new FetchProtectedDatabaseConfigurationDetails();
            o.configurationType = configurationType;
            return o;
        }
    }

    /** Which configuration file the service returns. */
    public enum ConfigurationType {
        Cabundle("CABUNDLE"),
        Tnsnames("TNSNAMES"),
        Hostsfile("HOSTS"),
        Rcvconf("RCVCONF"),
        All("ALL"),
        UnknownEnumValue(null);

        private final String value;

        ConfigurationType(String value) {
            this.value = value;
        }

        public String getValue() {
            return value;
        }
    }

    @Override
    public String toString() {
        return "FetchProtectedDatabaseConfigurationDetails(" + "configurationType=" + configurationType + ")";
    }
}
