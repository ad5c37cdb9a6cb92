// Stand-in for the maker's modeling engine (oracle.dbtools.crest): the reader of the logical data types.
package oracle.dbtools.crest.model.persistence;

import java.io.File;
import java.io.IOException;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import oracle.dbtools.crest.model.design.Design;

/**
 * Fills a design's logical types: each logical type with its native type per RDBMS type ("*" for
 * any). A pattern is the native name, with "|S" when it takes a size and "|P" when it takes
 * precision and scale. The built-in types are replaced or extended by logicaltypes.json in
 * {@link Design#systemTypesDir}, of the same form: {"VARCHAR": {"*": "VARCHAR2|S"}, ...}.
 */
public class LogicalDataTypesReader {

    public void recreateLogicalTypes(Design design) throws IOException {
        Map<String, Map<String, String>> types = design.getLogicalTypes();
        types.clear();
        put(types, "VARCHAR", "VARCHAR2|S");
        put(types, "CHAR", "CHAR|S");
        put(types, "NVARCHAR", "NVARCHAR2|S");
        put(types, "NCHAR", "NCHAR|S");
        put(types, "NUMERIC", "NUMBER|P");
        put(types, "INTEGER", "INTEGER");
        put(types, "SMALLINT", "SMALLINT");
        put(types, "FLOAT", "FLOAT|P");
        put(types, "DATE", "DATE");
        put(types, "TIMESTAMP", "TIMESTAMP|P");
        put(types, "CLOB", "CLOB");
        put(types, "NCLOB", "NCLOB");
        put(types, "BLOB", "BLOB");
        // BOOLEAN and JSON are native only in the later releases
        put(types, "BOOLEAN", "CHAR (1)");
        types.get("BOOLEAN").put("Oracle Database 23ai", "BOOLEAN");
        put(types, "JSON", "CLOB");
        types.get("JSON").put("Oracle Database 21c", "JSON");
        types.get("JSON").put("Oracle Database 23ai", "JSON");
        if (Design.systemTypesDir != null) {
            File file = new File(Design.systemTypesDir, "logicaltypes.json");
            if (file.isFile()) {
                JsonNode root = new ObjectMapper().readTree(file);
                Iterator<Map.Entry<String, JsonNode>> it = root.fields();
                while (it.hasNext()) {
                    Map.Entry<String, JsonNode> e = it.next();
                    Map<String, String> byRdbms = new LinkedHashMap<>();
                    if (e.getValue().isTextual()) {
                        byRdbms.put("*", e.getValue().asText());
                    } else {
                        e.getValue().fields().forEachRemaining(f -> byRdbms.put(f.getKey(), f.getValue().asText()));
                    }
                    types.put(e.getKey().toUpperCase(), byRdbms);
                }
            }
        }
    }

    private static void put(Map<String, Map<String, String>> types, String logical, String pattern) {
        Map<String, String> byRdbms = new LinkedHashMap<>();
        byRdbms.put("*", pattern);
        types.put(logical, byRdbms);
    }
}
