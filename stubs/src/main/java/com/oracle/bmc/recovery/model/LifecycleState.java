// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.LifecycleState.
package com.oracle.bmc.recovery.model;

/** LifecycleState */
public enum LifecycleState {
    /**
     * These values are mixed case, unlike the SDK's upper-case ones, so create("ACTIVE") gives
     * UnknownEnumValue.
     */
    Creating("Creating"),
    Updating("Updating"),
    Active("Active"),
    Deleting("Deleting"),
    DeleteScheduled("DeleteScheduled"),
    Deleted("Deleted"),
    Failed("Failed"),
    UnknownEnumValue(null);

    private final String value;

    LifecycleState(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    public static LifecycleState create(String key) {
        for (LifecycleState v : values()) {
            if (v.value != null && v.value.equals(key)) {
                return v;
            }
        }
        return UnknownEnumValue;
    }
}
