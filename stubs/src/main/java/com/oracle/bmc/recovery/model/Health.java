// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.Health.
package com.oracle.bmc.recovery.model;

/** Health */
public enum Health {
    Protected("PROTECTED"),
    Warning("WARNING"),
    Alert("ALERT"),
    UnknownEnumValue(null);

    private final String value;

    Health(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * Unmatched keys give UnknownEnumValue without the SDK's warning log.
     */
    public static Health create(String key) {
        for (Health v : values()) {
            if (v.value != null && v.value.equals(key)) {
                return v;
            }
        }
        return UnknownEnumValue;
    }
}
