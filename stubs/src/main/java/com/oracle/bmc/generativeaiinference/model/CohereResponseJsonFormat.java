// Stand-in for the maker's cloud SDK model type com.oracle.bmc.generativeaiinference.model.CohereResponseJsonFormat.
package com.oracle.bmc.generativeaiinference.model;

/** A value of the cloud AI service's chat interface: fields set through its builder, read by getters. */
public class CohereResponseJsonFormat extends CohereResponseFormat {
    private Object schema;

    public Object getSchema() {
        return schema;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private Object schema;

        public Builder schema(Object schema) {
            this.schema = schema;
            return this;
        }

        public Builder copy(CohereResponseJsonFormat o) {
            this.schema = o.getSchema();
            return this;
        }

        public CohereResponseJsonFormat build() {
            CohereResponseJsonFormat o = new CohereResponseJsonFormat();
            o.schema = schema;
            return o;
        }
    }
}
