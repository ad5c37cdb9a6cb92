// Stand-in for the maker's modeling engine (oracle.dbtools.crest): the DDL generation options and selection.
package oracle.dbtools.crest.swingui.ddl;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.dbtools.crest.model.design.DesignPart;
import oracle.dbtools.crest.model.design.Label;
import oracle.dbtools.crest.model.design.relational.RelationalDesign;

/**
 * The DDL options of a relational model and which of its objects go into the DDL.
 */
public class DDLConfig {
    private DDLConfig() {
    }

    /**
     * Selects for DDL the objects of a relational model that the design marks for generation
     * ("generate": false leaves one out). Other models have nothing to select.
     */
    public static void restoreDDLSelection(DesignPart part) {
        if (part instanceof RelationalDesign) {
            RelationalDesign rd = (RelationalDesign) part;
            for (Label l : rd.getTableSet()) {
                l.setDDLSelected(l.isGenerateInDDL());
            }
            for (Label l : rd.getTableViewSet()) {
                l.setDDLSelected(l.isGenerateInDDL());
            }
        }
    }

    /**
     * Applies a DDL configuration file, a JSON object of options: dropStatements, comments, views,
     * indexes (true or false), and optionally "objects": [names] to generate only those tables
     * and views.
     */
    public static void loadConfig(String fileName, RelationalDesign relModel) throws IOException {
        File file = new File(fileName);
        if (!file.isFile()) {
            throw new IOException("DDL configuration file not found: " + fileName);
        }
        JsonNode root = new ObjectMapper().readTree(file);
        Map<String, Boolean> options = relModel.getDDLOptions();
        Iterator<Map.Entry<String, JsonNode>> it = root.fields();
        while (it.hasNext()) {
            Map.Entry<String, JsonNode> e = it.next();
            if (e.getValue().isBoolean()) {
                options.put(e.getKey(), e.getValue().asBoolean());
            }
        }
        JsonNode objects = root.get("objects");
        if (objects != null && objects.isArray()) {
            for (Label l : relModel.getTableSet()) {
                l.setDDLSelected(contains(objects, l.getName()));
            }
            for (Label l : relModel.getTableViewSet()) {
                l.setDDLSelected(contains(objects, l.getName()));
            }
        }
    }

    private static boolean contains(JsonNode names, String name) {
        for (JsonNode n : names) {
            if (n.asText().equalsIgnoreCase(name)) {
                return true;
            }
        }
        return false;
    }
}
