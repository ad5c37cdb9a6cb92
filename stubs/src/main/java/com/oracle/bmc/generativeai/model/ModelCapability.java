// Stand-in for the maker's cloud SDK enum com.oracle.bmc.generativeai.model.ModelCapability.
package com.oracle.bmc.generativeai.model;

public enum ModelCapability {
    TextGeneration("TEXT_GENERATION"),
    TextSummarization("TEXT_SUMMARIZATION"),
    TextEmbeddings("TEXT_EMBEDDINGS"),
    FineTune("FINE_TUNE"),
    Chat("CHAT"),
    TextRerank("TEXT_RERANK"),
    UnknownEnumValue(null);

    private final String value;

    ModelCapability(String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }

    /** The capability of a service value such as {@code CHAT} (or a constant name). */
    public static ModelCapability create(String key) {
        for (ModelCapability c : values()) {
            if (c.value != null && (c.value.equalsIgnoreCase(key) || c.name().equalsIgnoreCase(key))) {
                return c;
            }
        }
        return UnknownEnumValue;
    }
}
