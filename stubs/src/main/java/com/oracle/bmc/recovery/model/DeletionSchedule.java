// Stand-in for the maker's cloud SDK type com.oracle.bmc.recovery.model.DeletionSchedule.
package com.oracle.bmc.recovery.model;

/** DeletionSchedule */
public enum DeletionSchedule {
    DeleteAfterRetentionPeriod("DELETE_AFTER_RETENTION_PERIOD"),
    DeleteAfter72Hours("DELETE_AFTER_72_HOURS"),
    UnknownEnumValue(null);

    private final String value;

    DeletionSchedule(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /**
     * An unmatched key returns UnknownEnumValue silently; the SDK also logs a warning.
     */
    public static DeletionSchedule create(String key) {
        for (DeletionSchedule v : values()) {
            if (v.value != null && v.value.equals(key)) {
                return v;
            }
        }
        return UnknownEnumValue;
    }
}
