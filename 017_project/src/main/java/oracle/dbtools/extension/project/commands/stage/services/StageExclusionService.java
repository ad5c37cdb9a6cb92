/*
 * Builds a set of stage exclusions from the stage.excludeObjects project setting and answers
 * whether a given object should be left out. loadExcludes clears and rebuilds four lookup tables,
 * adding one entry at a time through processExclude, and excludeObject and shouldExclude read
 * those tables. Every public method is synchronized on the instance, so a reload never interleaves
 * with a lookup. Names are stored uppercased with Locale.ROOT and compared through
 * ProjectUtils.ignoreCaseContains.
 */
package oracle.dbtools.extension.project.commands.stage.services;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import oracle.dbtools.extension.project.commands.stage.StageMessages;
import oracle.dbtools.extension.project.commands.stage.context.StagePaths;
import oracle.dbtools.extension.project.core.exceptions.ProjectSettingsException;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;
import oracle.dbtools.extension.project.core.settings.ProjectSettings;
import oracle.dbtools.extension.project.core.utils.ProjectUtils;

/**
 * Owns the excluded schemas, object names, ORDS schemas and APEX application ids loaded from
 * {@code stage.excludeObjects}.
 */
public class StageExclusionService {

    /**
     * Whole schemas excluded by an entry with no dot, such as HR.
     */
    private final List<String> excludedSchemas = new ArrayList<>();
    /**
     * Maps a schema to object names from two-part entries such as HR.EMPLOYEES; the key ALL holds
     * names that are excluded in every schema.
     */
    private final HashMap<String, List<String>> excludedObjects = new HashMap<>();
    /**
     * Maps a schema to APEX application ids from three-part entries such as HR.APEX.100.
     */
    private final HashMap<String, List<String>> excludedApexs = new HashMap<>();
    /**
     * Schemas whose ORDS definitions are excluded, from entries such as HR.ORDS.
     */
    private final List<String> excludedOrds = new ArrayList<>();


    /**
     * Clearing first means a reload drops exclusions that were removed from the setting, and a
     * null setting leaves every table empty. A malformed entry throws from processExclude after
     * the entries before it have already been added.
     */
    public synchronized void loadExcludes() throws ProjectSettingsException {
        excludedSchemas.clear();
        excludedObjects.clear();
        excludedApexs.clear();
        excludedOrds.clear();
        List<String> excludes = ProjectSettings.getSettingAsList("stage.excludeObjects");
        if (excludes == null) {
            return;
        }
        for (String exclude : excludes) {
            processExclude(exclude);
        }
    }


    /**
     * Checks run in a fixed order and the first decisive one wins. An APEX type with a schema
     * consults only the APEX table, and an ORDS type consults only the ORDS table, so a
     * whole-schema exclusion does not apply to either. Every other type, including APEX with a
     * null schema, is excluded by schema, then by an ALL object name, then by a schema-specific
     * object name. A null type is never excluded.
     */
    public synchronized boolean excludeObject(String type, String name, String schema) {
        if (type == null) {
            return false;
        }
        String normalizedType = type.toUpperCase(Locale.ROOT);
        if ((normalizedType.equals("APEX")
                || normalizedType.equals("APEX_APPLICATIONS"))
                && schema != null) {
            List<String> apexExcludes = excludedApexs.get(schema.toUpperCase(Locale.ROOT));
            return apexExcludes != null
                    && ProjectUtils.ignoreCaseContains(apexExcludes, name);
        }
        if (normalizedType.equals("ORDS")) {
            return ProjectUtils.ignoreCaseContains(excludedOrds, schema);
        }
        if (schema != null && ProjectUtils.ignoreCaseContains(excludedSchemas, schema)) {
            return true;
        }
        List<String> allObjects = excludedObjects.get("ALL");
        if (allObjects != null && ProjectUtils.ignoreCaseContains(allObjects, name)) {
            return true;
        }
        // Without a schema, only the ALL list can match.
        if (schema == null) {
            return false;
        }
        List<String> objectExcludes =
                excludedObjects.get(schema.toUpperCase(Locale.ROOT));
        return objectExcludes != null
                && ProjectUtils.ignoreCaseContains(objectExcludes, name);
    }


    /**
     * For example, HR becomes a schema exclusion, HR.EMP an object and HR.APEX.100 an APEX id.
     * split drops trailing empty strings, so HR. yields one part and is rejected, like A.B.C.D.
     */
    private void processExclude(String exclude) throws ProjectSettingsException {
        if (!exclude.contains(".")) {
            excludedSchemas.add(exclude.toUpperCase(Locale.ROOT));
            return;
        }
        String[] parts = exclude.split("\\.");
        if (parts.length == 2) {
            handleObjectExclude(parts[0], parts[1]);
        } else if (parts.length == 3) {
            handleApexExclude(parts[0], parts[1], parts[2]);
        } else {
            throw new ProjectSettingsException(
                    StageMessages.format("BAD_EXCLUDE_OBJECTS", exclude));
        }
    }


    private void handleObjectExclude(String schema, String objectName) {
        // A two-part entry whose object part is ORDS, in any case, marks the schema for ORDS
        // exclusion instead of naming an object.
        if (objectName.equalsIgnoreCase("ORDS")) {
            excludedOrds.add(schema.toUpperCase(Locale.ROOT));
            return;
        }
        excludedObjects.computeIfAbsent(schema.toUpperCase(Locale.ROOT), key -> new ArrayList<>())
                .add(objectName.toUpperCase(Locale.ROOT));
    }


    private void handleApexExclude(String schema, String apex, String appId)
            throws ProjectSettingsException {
        // The middle part of a three-part entry must be APEX; any other value is reported with the
        // entry rebuilt from its three parts.
        if (!apex.equalsIgnoreCase("APEX")) {
            throw new ProjectSettingsException(
                    StageMessages.format(
                            "BAD_EXCLUDE_OBJECTS",
                            String.join(".", schema, apex, appId)));
        }
        excludedApexs.computeIfAbsent(schema.toUpperCase(Locale.ROOT), key -> new ArrayList<>())
                .add(appId.toUpperCase(Locale.ROOT));
    }


    /**
     * Returns true only when the name is non-null and excludeObject matches, and then logs the
     * destination relative to the stage root. Any exception, including one from relativize or a
     * null paths, goes to debug output and the object is kept (false).
     */
    public synchronized boolean shouldExclude(
            String oName,
            String type,
            String schema,
            Path dest,
            StagePaths paths) {
        try {
            if (oName == null) {
                return false;
            }
            if (!excludeObject(type, oName, schema)) {
                return false;
            }
            GeneralMessages.excludeFileMsg(
                    paths.getRoot().relativize(dest).toString());
            return true;
        } catch (Exception e) {
            GeneralMessages.debugException(e);
            return false;
        }
    }
}
