package oracle.dbtools.rag.enums;

import java.util.Locale;

/// <p> Chat model family
///
/// Picks the chat model implementation: Cohere models speak their own request format, every
/// other model on the service takes the generic one.
public enum ChatModelFamily {
    OCI_GENERIC,
    OCI_COHERE;

    /// Infers the family from a model name such as ```cohere.command-r-plus``` or
    /// ```meta.llama-3.3-70b-instruct```; a null or unknown vendor is generic.
    public static ChatModelFamily inferFromModelName(String modelName) {
        // A case-insensitive prefix match after trimming. " Cohere.command-r" is Cohere;
        // "meta.llama-3.3-70b-instruct" is generic.
        if (modelName != null && modelName.trim().toLowerCase(Locale.ROOT).startsWith("cohere")) {
            return OCI_COHERE;
        }
        return OCI_GENERIC;
    }
}
