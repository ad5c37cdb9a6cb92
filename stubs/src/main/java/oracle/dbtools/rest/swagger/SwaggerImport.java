// Stand-in for the maker's OpenAPI (Swagger) importer of REST definitions (oracle.dbtools.rest.swagger.SwaggerImport).
package oracle.dbtools.rest.swagger;

import java.util.Iterator;
import java.util.Locale;
import java.util.Map;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

/**
 * Turns an OpenAPI / Swagger JSON document into a PL/SQL block of ORDS calls: one module (named
 * after info.title, based at basePath or the first server URL's path), one template per path and
 * one handler per operation. The handlers' sources are placeholders naming the operation, to be
 * filled in.
 */
public class SwaggerImport {
    private static final String NL = System.lineSeparator();
    private static final String[] METHODS = { "get", "post", "put", "delete" }; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$

    /**
     * @throws IllegalStateException when the text is not a JSON object
     */
    public String importSwagger(String contents) {
        JsonNode root;
        try {
            root = new ObjectMapper().readTree(contents);
        } catch (JsonProcessingException e) {
            throw new IllegalStateException("The file is not valid JSON: " + e.getOriginalMessage()); //$NON-NLS-1$
        }
        if (root == null || !root.isObject()) {
            throw new IllegalStateException("The file does not hold an OpenAPI document."); //$NON-NLS-1$
        }
        String title = root.path("info").path("title").asText("imported"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        String base = basePath(root);
        StringBuilder sb = new StringBuilder();
        sb.append("BEGIN").append(NL) //$NON-NLS-1$
          .append("  ORDS.DEFINE_MODULE(p_module_name => ").append(q(title)) //$NON-NLS-1$
          .append(", p_base_path => ").append(q(base)).append(", p_status => 'PUBLISHED');").append(NL); //$NON-NLS-1$ //$NON-NLS-2$
        JsonNode paths = root.path("paths"); //$NON-NLS-1$
        Iterator<Map.Entry<String, JsonNode>> it = paths.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            String pattern = toPattern(e.getKey());
            sb.append("  ORDS.DEFINE_TEMPLATE(p_module_name => ").append(q(title)) //$NON-NLS-1$
              .append(", p_pattern => ").append(q(pattern)).append(");").append(NL); //$NON-NLS-1$ //$NON-NLS-2$
            for (String m : METHODS) {
                JsonNode op = e.getValue().get(m);
                if (op == null) {
                    continue;
                }
                String summary = op.path("summary").asText(op.path("operationId").asText(m + " " + e.getKey())); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                String sourceType = "get".equals(m) ? "json/collection" : "plsql/block"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                String source = "get".equals(m) ? "select 1 from dual" : "begin null; end;"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                sb.append("  ORDS.DEFINE_HANDLER(p_module_name => ").append(q(title)) //$NON-NLS-1$
                  .append(", p_pattern => ").append(q(pattern)) //$NON-NLS-1$
                  .append(", p_method => ").append(q(m.toUpperCase(Locale.US))) //$NON-NLS-1$
                  .append(", p_source_type => ").append(q(sourceType)) //$NON-NLS-1$
                  .append(", p_comments => ").append(q(summary)) //$NON-NLS-1$
                  .append(", p_source => ").append(q(source)).append(");").append(NL); //$NON-NLS-1$ //$NON-NLS-2$
            }
        }
        sb.append("  COMMIT;").append(NL).append("END;").append(NL).append('/'); //$NON-NLS-1$ //$NON-NLS-2$
        return sb.toString();
    }

    private static String basePath(JsonNode root) {
        String base = root.path("basePath").asText(null); //$NON-NLS-1$
        if (base == null) {
            String url = root.path("servers").path(0).path("url").asText(""); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
            int scheme = url.indexOf("://"); //$NON-NLS-1$
            if (scheme >= 0) {
                int slash = url.indexOf('/', scheme + 3);
                url = slash < 0 ? "" : url.substring(slash); //$NON-NLS-1$
            }
            base = url;
        }
        if (!base.startsWith("/")) { //$NON-NLS-1$
            base = "/" + base; //$NON-NLS-1$
        }
        return base.endsWith("/") ? base : base + "/"; //$NON-NLS-1$ //$NON-NLS-2$
    }

    /** OpenAPI "/items/{id}" becomes ORDS "items/:id". */
    private static String toPattern(String path) {
        String p = path.startsWith("/") ? path.substring(1) : path; //$NON-NLS-1$
        return p.replaceAll("\\{([^}]+)\\}", ":$1"); //$NON-NLS-1$ //$NON-NLS-2$
    }

    private static String q(String s) {
        return s == null ? "NULL" : "'" + s.replace("'", "''") + "'"; //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$ //$NON-NLS-4$ //$NON-NLS-5$
    }
}
