package oracle.dbtools.rag.enums;

import com.oracle.bmc.generativeaiinference.model.ServingMode;

import java.util.Locale;

/// <p> Serving type
///
/// The serving types as the user writes them (```ON-DEMAND```, ```DEDICATED```) and their cloud
/// SDK form.
public enum ServingType {
    ON_DEMAND("ON-DEMAND", ServingMode.ServingType.OnDemand),
    DEDICATED("DEDICATED", ServingMode.ServingType.Dedicated);

    private final String externalName;
    private final ServingMode.ServingType ociServingType;

    ServingType(String externalName, ServingMode.ServingType ociServingType) {
        this.externalName = externalName;
        this.ociServingType = ociServingType;
    }

    public String externalName() {
        return externalName;
    }

    public ServingMode.ServingType toOciServingType() {
        return ociServingType;
    }

    /// Case and ```-```/```_``` are ignored; a null or blank value is on-demand, anything else
    /// unknown is refused.
    public static ServingType fromExternal(String value) {
        if (value == null || value.isBlank()) {
            return ON_DEMAND;
        }
        // For example, "on_demand" becomes ON-DEMAND. A value without the separator, such as
        // "ondemand", is refused.
        String normalized = value.trim().toUpperCase(Locale.ROOT).replace('_', '-');
        for (ServingType type : values()) {
            if (type.externalName.equals(normalized)) {
                return type;
            }
        }
        // The message shows the value as the user gave it, not the normalized form.
        throw new IllegalArgumentException("Unsupported serving type: " + value);
    }
}
