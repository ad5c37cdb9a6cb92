package oracle.dbtools.raptor.vault;

import java.util.Map;

/**
 * The reply of Vault's health endpoint (sys/health).
 */
public class VaultHealth {
    private final Boolean initialized;
    private final Boolean sealed;
    private final Boolean standby;
    private final String version;
    private final String clusterName;

    /**
     * A null map leaves every field null, and getSealed then reports sealed.
     */
    public VaultHealth(Map<String, ?> data) {
        this.initialized = bool(data, "initialized"); //$NON-NLS-1$
        this.sealed = bool(data, "sealed"); //$NON-NLS-1$
        this.standby = bool(data, "standby"); //$NON-NLS-1$
        // The version is kept as text, whatever JSON type it came as.
        this.version = data == null || data.get("version") == null ? null : data.get("version").toString(); //$NON-NLS-1$ //$NON-NLS-2$
        this.clusterName = data == null || data.get("cluster_name") == null ? null : data.get("cluster_name").toString(); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private static Boolean bool(Map<String, ?> data, String key) {
        Object v = data == null ? null : data.get(key);
        if (v instanceof Boolean) {
            return (Boolean) v;
        }
        // A non-boolean value is read as text: "true" in any case gives TRUE, and anything else
        // gives FALSE.
        return v == null ? null : Boolean.valueOf(v.toString());
    }

    public Boolean getInitialized() {
        return initialized;
    }

    /** True when the vault is sealed; also true when the reply did not say (nothing usable). */
    public Boolean getSealed() {
        return sealed == null ? Boolean.TRUE : sealed;
    }

    public Boolean getStandby() {
        return standby;
    }

    public String getVersion() {
        return version;
    }

    public String getClusterName() {
        return clusterName;
    }
}
