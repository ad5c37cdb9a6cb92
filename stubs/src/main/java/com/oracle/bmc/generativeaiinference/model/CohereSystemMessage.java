// Stand-in for the maker's cloud SDK model type com.oracle.bmc.generativeaiinference.model.CohereSystemMessage.
package com.oracle.bmc.generativeaiinference.model;

/** A value of the cloud AI service's chat interface: fields set through its builder, read by getters. */
public class CohereSystemMessage extends CohereMessage {
    private String message;

    public String getMessage() {
        return message;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private String message;

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder copy(CohereSystemMessage o) {
            this.message = o.getMessage();
            return this;
        }

        public CohereSystemMessage build() {
            CohereSystemMessage o = new CohereSystemMessage();
            o.message = message;
            return o;
        }
    }
}
