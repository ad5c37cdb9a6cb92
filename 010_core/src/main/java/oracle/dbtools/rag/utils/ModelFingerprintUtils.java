package oracle.dbtools.rag.utils;

import java.util.Locale;

import oracle.dbtools.rag.core.config.EmbeddingModelConfig;
import oracle.dbtools.rag.core.config.EmbeddingOciModelConfig;

/// <p> Model fingerprints
///
/// A vector table records the fingerprint of the model its vectors came from (annotation
/// ```model_fingerprint```); vectors of different models can't be compared, so a table is only
/// used with the model of the same fingerprint.
public final class ModelFingerprintUtils {
    private ModelFingerprintUtils() {}

    /// ```provider:serving-type:model``` in lower case, e.g. ```oci:on-demand:cohere.embed-v4.0```;
    /// null for a null configuration.
    public static String generateModelFingerprint(EmbeddingModelConfig config) {
        if (config == null) {
            return null;
        }
        String provider = config.getModelProvider() == null ? "unknown" : config.getModelProvider();
        String servingType = "";
        String model = "";
        if (config instanceof EmbeddingOciModelConfig oci) {
            servingType = oci.getServingType() == null ? "on-demand" : oci.getServingType();
            model = oci.getModelName() == null ? "" : oci.getModelName();
        }
        return (provider + ":" + servingType + ":" + model).toLowerCase(Locale.ROOT).trim();
    }
}
