// Stand-in for the maker's cloud SDK model type com.oracle.bmc.generativeaiinference.model.CohereChatRequest.
package com.oracle.bmc.generativeaiinference.model;

/** A value of the cloud AI service's chat interface: fields set through its builder, read by getters. */
public class CohereChatRequest extends BaseChatRequest {
    private String message;
    private java.util.List<CohereMessage> chatHistory;
    private java.util.List<Object> documents;
    private CohereResponseFormat responseFormat;
    private Boolean isSearchQueriesOnly;
    private String preambleOverride;
    private Boolean isStream;
    private StreamOptions streamOptions;
    private Integer maxTokens;
    private Integer maxInputTokens;
    private Double temperature;
    private Integer topK;
    private Double topP;
    private PromptTruncation promptTruncation;
    private Double frequencyPenalty;
    private Double presencePenalty;
    private Integer seed;
    private Boolean isEcho;
    private java.util.List<CohereTool> tools;
    private java.util.List<CohereToolResult> toolResults;
    private Boolean isForceSingleStep;
    private java.util.List<String> stopSequences;
    private Boolean isRawPrompting;
    private CitationQuality citationQuality;

    /**
     * A plain enum here with no service string per constant, unlike the SDK's enums, which map
     * each constant to its wire value and can be looked up from that string.
     */
    public enum PromptTruncation {
        Off, AutoPreserveOrder
    }

    public enum CitationQuality {
        Accurate, Fast
    }

    public String getMessage() {
        return message;
    }

    public java.util.List<CohereMessage> getChatHistory() {
        return chatHistory;
    }

    public java.util.List<Object> getDocuments() {
        return documents;
    }

    public CohereResponseFormat getResponseFormat() {
        return responseFormat;
    }

    public Boolean getIsSearchQueriesOnly() {
        return isSearchQueriesOnly;
    }

    public String getPreambleOverride() {
        return preambleOverride;
    }

    public Boolean getIsStream() {
        return isStream;
    }

    public StreamOptions getStreamOptions() {
        return streamOptions;
    }

    public Integer getMaxTokens() {
        return maxTokens;
    }

    public Integer getMaxInputTokens() {
        return maxInputTokens;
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

    public PromptTruncation getPromptTruncation() {
        return promptTruncation;
    }

    public Double getFrequencyPenalty() {
        return frequencyPenalty;
    }

    public Double getPresencePenalty() {
        return presencePenalty;
    }

    public Integer getSeed() {
        return seed;
    }

    public Boolean getIsEcho() {
        return isEcho;
    }

    public java.util.List<CohereTool> getTools() {
        return tools;
    }

    public java.util.List<CohereToolResult> getToolResults() {
        return toolResults;
    }

    public Boolean getIsForceSingleStep() {
        return isForceSingleStep;
    }

    public java.util.List<String> getStopSequences() {
        return stopSequences;
    }

    public Boolean getIsRawPrompting() {
        return isRawPrompting;
    }

    public CitationQuality getCitationQuality() {
        return citationQuality;
    }

    public static Builder builder() {
        return new Builder();
    }

    public Builder toBuilder() {
        return new Builder().copy(this);
    }

    public static class Builder {
        private String message;
        private java.util.List<CohereMessage> chatHistory;
        private java.util.List<Object> documents;
        private CohereResponseFormat responseFormat;
        private Boolean isSearchQueriesOnly;
        private String preambleOverride;
        private Boolean isStream;
        private StreamOptions streamOptions;
        private Integer maxTokens;
        private Integer maxInputTokens;
        private Double temperature;
        private Integer topK;
        private Double topP;
        private PromptTruncation promptTruncation;
        private Double frequencyPenalty;
        private Double presencePenalty;
        private Integer seed;
        private Boolean isEcho;
        private java.util.List<CohereTool> tools;
        private java.util.List<CohereToolResult> toolResults;
        private Boolean isForceSingleStep;
        private java.util.List<String> stopSequences;
        private Boolean isRawPrompting;
        private CitationQuality citationQuality;

        public Builder message(String message) {
            this.message = message;
            return this;
        }

        public Builder chatHistory(java.util.List<CohereMessage> chatHistory) {
            this.chatHistory = chatHistory;
            return this;
        }

        public Builder documents(java.util.List<Object> documents) {
            this.documents = documents;
            return this;
        }

        public Builder responseFormat(CohereResponseFormat responseFormat) {
            this.responseFormat = responseFormat;
            return this;
        }

        public Builder isSearchQueriesOnly(Boolean isSearchQueriesOnly) {
            this.isSearchQueriesOnly = isSearchQueriesOnly;
            return this;
        }

        public Builder preambleOverride(String preambleOverride) {
            this.preambleOverride = preambleOverride;
            return this;
        }

        public Builder isStream(Boolean isStream) {
            this.isStream = isStream;
            return this;
        }

        public Builder streamOptions(StreamOptions streamOptions) {
            this.streamOptions = streamOptions;
            return this;
        }

        public Builder maxTokens(Integer maxTokens) {
            this.maxTokens = maxTokens;
            return this;
        }

        public Builder maxInputTokens(Integer maxInputTokens) {
            this.maxInputTokens = maxInputTokens;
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

        public Builder promptTruncation(PromptTruncation promptTruncation) {
            this.promptTruncation = promptTruncation;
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

        public Builder seed(Integer seed) {
            this.seed = seed;
            return this;
        }

        public Builder isEcho(Boolean isEcho) {
            this.isEcho = isEcho;
            return this;
        }

        public Builder tools(java.util.List<CohereTool> tools) {
            this.tools = tools;
            return this;
        }

        public Builder toolResults(java.util.List<CohereToolResult> toolResults) {
            this.toolResults = toolResults;
            return this;
        }

        public Builder isForceSingleStep(Boolean isForceSingleStep) {
            this.isForceSingleStep = isForceSingleStep;
            return this;
        }

        public Builder stopSequences(java.util.List<String> stopSequences) {
            this.stopSequences = stopSequences;
            return this;
        }

        public Builder isRawPrompting(Boolean isRawPrompting) {
            this.isRawPrompting = isRawPrompting;
            return this;
        }

        public Builder citationQuality(CitationQuality citationQuality) {
            this.citationQuality = citationQuality;
            return this;
        }

        /**
         * Copies all 24 fields, nulls included, whereas the SDK's copy carries over only fields
         * the source recorded as explicitly set.
         */
        public Builder copy(CohereChatRequest o) {
            this.message = o.getMessage();
            this.chatHistory = o.getChatHistory();
            this.documents = o.getDocuments();
            this.responseFormat = o.getResponseFormat();
            this.isSearchQueriesOnly = o.getIsSearchQueriesOnly();
            this.preambleOverride = o.getPreambleOverride();
            this.isStream = o.getIsStream();
            this.streamOptions = o.getStreamOptions();
            this.maxTokens = o.getMaxTokens();
            this.maxInputTokens = o.getMaxInputTokens();
            this.temperature = o.getTemperature();
            this.topK = o.getTopK();
            this.topP = o.getTopP();
            this.promptTruncation = o.getPromptTruncation();
            this.frequencyPenalty = o.getFrequencyPenalty();
            this.presencePenalty = o.getPresencePenalty();
            this.seed = o.getSeed();
            this.isEcho = o.getIsEcho();
            this.tools = o.getTools();
            this.toolResults = o.getToolResults();
            this.isForceSingleStep = o.getIsForceSingleStep();
            this.stopSequences = o.getStopSequences();
            this.isRawPrompting = o.getIsRawPrompting();
            this.citationQuality = o.getCitationQuality();
            return this;
        }

        /**
         * Sets each field from the builder with no record of which ones were set, unlike the SDK,
         * whose build marks the explicitly set fields that its copy relies on.
         */
        public CohereChatRequest build() {
            CohereChatRequest o = new CohereChatRequest();
            o.message = message;
            o.chatHistory = chatHistory;
            o.documents = documents;
            o.responseFormat = responseFormat;
            o.isSearchQueriesOnly = isSearchQueriesOnly;
            o.preambleOverride = preambleOverride;
            o.isStream = isStream;
            o.streamOptions = streamOptions;
            o.maxTokens = maxTokens;
            o.maxInputTokens = maxInputTokens;
            o.temperature = temperature;
            o.topK = topK;
            o.topP = topP;
            o.promptTruncation = promptTruncation;
            o.frequencyPenalty = frequencyPenalty;
            o.presencePenalty = presencePenalty;
            o.seed = seed;
            o.isEcho = isEcho;
            o.tools = tools;
            o.toolResults = toolResults;
            o.isForceSingleStep = isForceSingleStep;
            o.stopSequences = stopSequences;
            o.isRawPrompting = isRawPrompting;
            o.citationQuality = citationQuality;
            return o;
        }
    }
}
