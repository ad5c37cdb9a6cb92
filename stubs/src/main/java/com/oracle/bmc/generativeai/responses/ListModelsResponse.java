// Stand-in for the maker's cloud SDK type com.oracle.bmc.generativeai.responses.ListModelsResponse.
package com.oracle.bmc.generativeai.responses;

import com.oracle.bmc.generativeai.model.ModelCollection;

public final class ListModelsResponse {
    private final String opcRequestId;
    private final ModelCollection modelCollection;

    public ListModelsResponse(String opcRequestId, ModelCollection modelCollection) {
        this.opcRequestId = opcRequestId;
        this.modelCollection = modelCollection;
    }

    public String getOpcRequestId() {
        return opcRequestId;
    }

    public ModelCollection getModelCollection() {
        return modelCollection;
    }
}
