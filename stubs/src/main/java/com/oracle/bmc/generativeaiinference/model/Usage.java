// Stand-in for the maker's cloud SDK model type com.oracle.bmc.generativeaiinference.model.Usage.
package com.oracle.bmc.generativeaiinference.model;

/** A value of the cloud AI service's chat interface: fields set through its builder, read by getters. */
public class Usage {
    private Integer completionTokens;
    private Integer promptTokens;
    private Integer totalTokens;

    public Integer getCompletionTokens() {
        return completionTokens;
    }

    public Integer getPromptTokens() {
        return promptTokens;
    }

    public Integer getTotalTokens() {
        return totalTokens;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private Integer completionTokens;
        private Integer promptTokens;
        private Integer totalTokens;

        public Builder completionTokens(Integer completionTokens) {
            this.completionTokens = completionTokens;
            return this;
        }

        public Builder promptTokens(Integer promptTokens) {
            this.promptTokens = promptTokens;
            return this;
        }

        public Builder totalTokens(Integer totalTokens) {
            this.totalTokens = totalTokens;
            return this;
        }

        /**
         * Copies nulls too; the SDK builder skips fields the source never set.
         */
        public Builder copy(Usage o) {
            this.completionTokens = o.getCompletionTokens();
            this.promptTokens = o.getPromptTokens();
            this.totalTokens = o.getTotalTokens();
            return this;
        }

        /**
         * No equals or hashCode here, so built values compare by identity, unlike the SDK model.
         */
        public Usage build() {
            Usage o = new Usage();
            o.completionTokens = completionTokens;
            o.promptTokens = promptTokens;
            o.totalTokens = totalTokens;
            return o;
        }
    }
}
