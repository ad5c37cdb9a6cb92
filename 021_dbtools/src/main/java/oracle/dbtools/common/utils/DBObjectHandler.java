package oracle.dbtools.common.utils;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * Describes a database object as a map of its identifying values, e.g. for templates or JSON.
 */
public final class DBObjectHandler {
    private DBObjectHandler() {
    }

    /**
     * The object's connection, schema, catalog, type, folder type, name and child name under the
     * keys CONNECTION, SCHEMA, CATALOG, TYPE, FOLDER_TYPE, NAME and CHILD_NAME; null values are
     * left out.
     */
    public static Map<String, Object> getDictionary(BasicDBObject obj) {
        // LinkedHashMap keeps keys in insertion order, so they come out in the documented order. A
        // null object gives an empty map rather than null.
        Map<String, Object> map = new LinkedHashMap<>();
        if (obj == null) {
            return map;
        }
        put(map, "CONNECTION", obj.getConnectionName()); //$NON-NLS-1$
        put(map, "SCHEMA", obj.getSchemaName()); //$NON-NLS-1$
        put(map, "CATALOG", obj.getCatalog()); //$NON-NLS-1$
        put(map, "TYPE", obj.getObjectType()); //$NON-NLS-1$
        put(map, "FOLDER_TYPE", obj.getObjectFolderType()); //$NON-NLS-1$
        put(map, "NAME", obj.getObjectName()); //$NON-NLS-1$
        put(map, "CHILD_NAME", obj.getChildName()); //$NON-NLS-1$
        return map;
    }

    /**
     * Null values are left out instead of being stored, so a missing key means the getter returned
     * null.
     */
    private static void put(Map<String, Object> map, String key, Object value) {
        if (value != null) {
            map.put(key, value);
        }
    }
}
