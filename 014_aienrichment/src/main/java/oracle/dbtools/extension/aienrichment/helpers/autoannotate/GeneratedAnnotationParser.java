/*
 * Turns a model response into a flat list of GeneratedAnnotation values; the response must be a
 * JSON array of objects whose keys and values are strings. Each key of each object becomes one
 * annotation named by that key, and whether the key contains a dot decides its type.
 */
package oracle.dbtools.extension.aienrichment.helpers.autoannotate;

import com.fasterxml.jackson.core.type.TypeReference;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import oracle.dbtools.extension.aienrichment.exceptions.AIEnrichmentException;

public final class GeneratedAnnotationParser {

    private static final ObjectMapper MAPPER = new ObjectMapper();
    private static final TypeReference<List<Map<String, String>>> RESPONSE_TYPE = new TypeReference<List<Map<String, String>>>() { };

    private GeneratedAnnotationParser() {
    }

    public static List<GeneratedAnnotation> parse(String json) throws AIEnrichmentException {
        if ((null == json) || (json.trim().isEmpty())) {
            throw AIEnrichmentException.message("AUTO_ANNOTATE_RESPONSE_EMPTY");
        }

        String trimmed = json.trim();
        // Cheap shape check before Jackson runs, so a single object or a prose reply fails with
        // its own message rather than a parse error.
        if (!(trimmed.startsWith("[") && trimmed.endsWith("]"))) {
            throw AIEnrichmentException.message("AUTO_ANNOTATE_RESPONSE_JSON_ARRAY_REQUIRED");
        }

        final List<Map<String, String>> response;
        try {
            // Any Jackson failure, such as an array element that is not an object or a value that
            // cannot map to String, is wrapped as a parse error.
            response = MAPPER.readValue(trimmed, RESPONSE_TYPE);
        } catch (Exception e) {
            throw AIEnrichmentException.wrap(e, "AUTO_ANNOTATE_RESPONSE_PARSE_ERROR");
        }

        List<GeneratedAnnotation> annotations = new ArrayList<>();
        // Example: [{"EMP":"Staff","EMP.SAL":"Pay"}] yields a TABLE annotation for EMP and a
        // COLUMN annotation for EMP.SAL.
        for (Map<String, String> item : response) {
            addAnnotations(annotations, item);
        }
        return annotations;
    }

    private static void addAnnotations(List<GeneratedAnnotation> annotations, Map<String, String> item) {
        for (Map.Entry<String, String> entry : item.entrySet()) {
            String annotation = entry.getValue();
            if (null == annotation) {
                continue;
            }

            // Entries with a null value or a blank key are skipped silently. The name is trimmed,
            // but the annotation text is kept exactly as given.
            String name = (null == entry.getKey()) ? null : entry.getKey().trim();
            if ((null == name) || (name.isEmpty())) {
                continue;
            }

            annotations.add(new GeneratedAnnotation(inferType(name), name, annotation));
        }
    }

    /** Keys containing a dot are treated as column annotations. */
    private static String inferType(String name) {
        return name.contains(".") ? "COLUMN" : "TABLE";
    }
}
