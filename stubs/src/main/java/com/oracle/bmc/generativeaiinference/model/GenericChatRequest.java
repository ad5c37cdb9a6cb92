// Stand-in for the maker's cloud SDK model type com.oracle.bmc.generativeaiinference.model.GenericChatRequest.
package com.oracle.bmc.generativeaiinference.model;

/** A value of the cloud AI service's chat interface: fields set through its builder, read by getters. */
public class GenericChatRequest extends BaseChatRequest {
    private java.util.List<Message> messages;
    private Boolean isStream;
    private Integer numGenerations;
    private Integer seed;
    private Double frequencyPenalty;
    private Double presencePenalty;
    private Integer logProbs;
    private Integer maxTokens;
    private Object logitBias;
    private Double temperature;
    private Integer topK;
    private Double topP;
    private java.util.List<String> stop;
    private ToolChoice toolChoice;
    private java.util.List<ToolDefinition> tools;

    public java.util.List<Message> getMessages() {
        return messages;
    }

    public Boolean getIsStream() {
        return isStream;
    }

    public Integer getNumGenerations() {
        return numGenerations;
    }

    public Integer getSeed() {
        return seed;
    }

    public Double getFrequencyPenalty() {
        return frequencyPenalty;
    }

    public Double getPresencePenalty() {
        return presencePenalty;
    }

    public Integer getLogProbs() {
        return logProbs;
    }

    public Integer getMaxTokens() {
        return maxTokens;
    }

    public Object getLogitBias() {
        return logitBias;
    }

    public Double getTemperature() {
        return temperature;
    }

    public Integer getTopK() {
        return topK;
    }

    public Double getTopP() {
        return topP;
    }

    public java.util.List<String> getStop() {
        return stop;
    }

    public ToolChoice getToolChoice() {
        return toolChoice;
    }

    public java.util.List<ToolDefinition> getTools() {
        return tools;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private java.util.List<Message> messages;
        private Boolean isStream;
        private Integer numGenerations;
        private Integer seed;
        private Double frequencyPenalty;
        private Double presencePenalty;
        private Integer logProbs;
        private Integer maxTokens;
        private Object logitBias;
        private Double temperature;
        private Integer topK;
        private Double topP;
        private java.util.List<String> stop;
        private ToolChoice toolChoice;
        private java.util.List<ToolDefinition> tools;

        public Builder messages(java.util.List<Message> messages) {
            this.messages = messages;
            return this;
        }

        public Builder isStream(Boolean isStream) {
            this.isStream = isStream;
            return this;
        }

        public Builder numGenerations(Integer numGenerations) {
            this.numGenerations = numGenerations;
            return this;
        }

        public Builder seed(Integer seed) {
            this.seed = seed;
            return this;
        }

        public Builder frequencyPenalty(Double frequencyPenalty) {
            this.frequencyPenalty = frequencyPenalty;
            return this;
        }

        public Builder presencePenalty(Double presencePenalty) {
            this.presencePenalty = presencePenalty;
            return this;
        }

        public Builder logProbs(Integer logProbs) {
            this.logProbs = logProbs;
            return this;
        }

        public Builder maxTokens(Integer maxTokens) {
            this.maxTokens = maxTokens;
            return this;
        }

        public Builder logitBias(Object logitBias) {
            this.logitBias = logitBias;
            return this;
        }

        public Builder temperature(Double temperature) {
            this.temperature = temperature;
            return this;
        }

        public Builder topK(Integer topK) {
            this.topK = topK;
            return this;
        }

        public Builder topP(Double topP) {
            this.topP = topP;
            return this;
        }

        public Builder stop(java.util.List<String> stop) {
            this.stop = stop;
            return this;
        }

        public Builder toolChoice(ToolChoice toolChoice) {
            this.toolChoice = toolChoice;
            return this;
        }

        public Builder tools(java.util.List<ToolDefinition> tools) {
            this.tools = tools;
            return this;
        }

        /**
         * Every field is copied, nulls included, so values already on this builder are
         * overwritten; the SDK builder copies only fields explicitly set on the source.
         */
        public Builder copy(GenericChatRequest o) {
            this.messages = o.getMessages();
            this.isStream = o.getIsStream();
            this.numGenerations = o.getNumGenerations();
            this.seed = o.getSeed();
            this.frequencyPenalty = o.getFrequencyPenalty();
            this.presencePenalty = o.getPresencePenalty();
            this.logProbs = o.getLogProbs();
            this.maxTokens = o.getMaxTokens();
            this.logitBias = o.getLogitBias();
            this.temperature = o.getTemperature();
            this.topK = o.getTopK();
            this.topP = o.getTopP();
            this.stop = o.getStop();
            this.toolChoice = o.getToolChoice();
            this.tools = o.getTools();
            return this;
        }

        /**
         * The stub has no equals or hashCode, so built requests compare by identity; the SDK model
         * compares them field by field.
         */
        public GenericChatRequest build() {
            GenericChatRequest o = new GenericChatRequest();
            o.messages = messages;
            o.isStream = isStream;
            o.numGenerations = numGenerations;
            o.seed = seed;
            o.frequencyPenalty = frequencyPenalty;
            o.presencePenalty = presencePenalty;
            o.logProbs = logProbs;
            o.maxTokens = maxTokens;
            o.logitBias = logitBias;
            o.temperature = temperature;
            o.topK = topK;
            o.topP = topP;
            o.stop = stop;
            o.toolChoice = toolChoice;
            o.tools = tools;
            return o;
        }
    }
}
