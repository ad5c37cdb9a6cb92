// Stand-in for the maker's cloud SDK type com.oracle.bmc.generativeai.model.ModelSummary.
package com.oracle.bmc.generativeai.model;

import java.util.List;

public final class ModelSummary {
    private final String id;
    private final String displayName;
    private final String vendor;
    private final List<ModelCapability> capabilities;

    public ModelSummary(String id, String displayName, String vendor, List<ModelCapability> capabilities) {
        this.id = id;
        this.displayName = displayName;
        this.vendor = vendor;
        this.capabilities = capabilities == null ? List.of() : List.copyOf(capabilities);
    }

    public String getId() {
        return id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getVendor() {
        return vendor;
    }

    public List<ModelCapability> getCapabilities() {
        return capabilities;
    }
}
