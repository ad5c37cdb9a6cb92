// Stand-in for the maker's cloud SDK type com.oracle.bmc.generativeai.model.ModelCollection.
package com.oracle.bmc.generativeai.model;

import java.util.List;

public final class ModelCollection {
    private final List<ModelSummary> items;

    public ModelCollection(List<ModelSummary> items) {
        this.items = items;
    }

    public List<ModelSummary> getItems() {
        return items;
    }
}
