/*
 * Turns a git diff entry and the branch and master file contents into a StageEntryParsedMetadata.
 * The snapshot embedded in each content supplies hash and SXML, plus type, name and schema.
 * Anything still unset then falls back to the path: the parent directory gives the object type and
 * the grandparent gives the schema. SQL recognizers are then built for both contents unless the
 * type is excluded, and each skip reason is joined into errMessage. Collections in the result are
 * copies.
 */
package oracle.dbtools.extension.project.commands.stage.objectclasses;

import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import oracle.dbtools.app.SqlRecognizer;
import oracle.dbtools.extension.project.commands.export.DML;
import oracle.dbtools.extension.project.commands.stage.StageHelpers;
import oracle.dbtools.extension.project.commands.stage.transforms.ObjectTypes;
import oracle.dbtools.extension.project.core.messages.GeneralMessages;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.jgit.diff.DiffEntry;

public final class StageEntryMetadataParser {
    /**
     * Character limit that applies only to soft objects on MODIFY, see shouldSkipSqlRecognizer.
     */
    private static final int SQL_RECOGNIZER_MAX_CONTENT_LENGTH = 1_000_000;

    private StageEntryMetadataParser() {
    }

    public static StageEntryParsedMetadata parse(DiffEntry diffEntry, String branchContent, String masterContent) throws Exception {
        // The change type's name, such as ADD, MODIFY, DELETE, RENAME or COPY. RENAME and COPY
        // enter neither snapshot block below, so every value then comes from the new path and the
        // recognizers.
        String action = diffEntry.getChangeType().toString();
        String sourceFileContent = null;
        String fileName = null;
        String objectType = null;
        String objectName = null;
        String schema = null;
        String masterHash = null;
        String branchHash = null;
        String masterSxml = null;
        String branchSxml = null;
        Map<String, Map<String, List<String>>> mvDependentObjects = new HashMap<>();
        SrcSnapShot snapShot = null;

        // The branch side is read first. For MODIFY its type, name and schema therefore win over
        // the master snapshot's, which only fills values the branch left null.
        if("ADD".equals(action) || "MODIFY".equals(action)) {
            fileName = normalizeSqlFileName(diffEntry.getNewPath());
            sourceFileContent = branchContent;
            snapShot = loadSnapshot(branchContent, diffEntry.getNewPath(), "new path", "branch");
            if (snapShot != null) {
                branchSxml = snapShot.getSxml();
                branchHash = snapShot.getHash();
                if (objectType == null) {
                    objectType = snapShot.getType();
                }
                if (objectName == null) {
                    objectName = snapShot.getName();
                }
                if (schema == null) {
                    schema = snapShot.getSchemaName();
                }
            }
        }

        // For MODIFY this runs second. It overwrites fileName with the old path's name and sets
        // sourceFileContent to null, and snapShot ends up holding the master snapshot.
        if("DELETE".equals(action) || "MODIFY".equals(action)) {
            fileName = normalizeSqlFileName(diffEntry.getOldPath());
            sourceFileContent = null;
            snapShot = loadSnapshot(masterContent, diffEntry.getOldPath(), "old path", "master");
            if (snapShot != null) {
                masterSxml = snapShot.getSxml();
                masterHash = snapShot.getHash();
                if (objectType == null) {
                    objectType = snapShot.getType();
                }
                if (objectName == null) {
                    objectName = snapShot.getName();
                }
                if (schema == null) {
                    schema = snapShot.getSchemaName();
                }
            }
        }

        // For MODIFY, snapShot is the master snapshot here, so materialized view dependents come
        // from the master content.
        if("MODIFY".equals(action) && "MATERIALIZED_VIEW".equals(objectType) && snapShot != null
                && snapShot.getDependentObjects() != null) {
            mvDependentObjects = parseDependentObjectsJson(snapShot.getDependentObjects());
        }

        if(fileName == null) {
            fileName = normalizeSqlFileName(diffEntry.getNewPath());
        }
        // Deletes have no real new path in JGit, so they use the old one. Example:
        // hr/tables/emp.sql gives the directory TABLES, passed through ObjectTypes.singular, and
        // the schema HR. These fallbacks need at least two parent directories in the path.
        Path entryPath = Paths.get("DELETE".equals(action) ? diffEntry.getOldPath() : diffEntry.getNewPath());
        if(objectType == null) {
            objectType = ObjectTypes.singular(entryPath.getParent().getFileName().toString().toUpperCase());
        }

        boolean softObject = StageHelpers.SoftObjects.contains(objectType);
        // A TABLE file that DML.isDmlType accepts by name becomes TABLES_DML and a soft object.
        // This type also keeps the recognizers below from being built.
        if("TABLE".equalsIgnoreCase(objectType) && DML.isDmlType(fileName)) {
            objectType = "TABLES_DML";
            softObject = true;
        }

        if(schema == null) {
            schema = entryPath.getParent().getParent().getFileName().toString().toUpperCase();
        }

        SqlRecognizer masterSqlRecognizer = null;
        SqlRecognizer branchSqlRecognizer = null;
        String errMessage = null;

        // Either recognizer stays null when its content is null or empty, too large, or fails with
        // OutOfMemoryError.
        if(shouldUseSqlRecognizer(objectType)) {
            RecognizerResult masterRecognizer = createSqlRecognizer(action, softObject, "master", masterContent);
            masterSqlRecognizer = masterRecognizer.recognizer();
            errMessage = appendErrMessage(errMessage, masterRecognizer.errMessage());

            RecognizerResult branchRecognizer = createSqlRecognizer(action, softObject, "branch", branchContent);
            branchSqlRecognizer = branchRecognizer.recognizer();
            errMessage = appendErrMessage(errMessage, branchRecognizer.errMessage());
        }

        try {
            // The name falls back to the branch recognizer's first object name. If neither
            // recognizer exists it falls back to the file name; a master-only recognizer leaves it
            // null. An empty name list throws, which the empty catch swallows, leaving objectName
            // null.
            if (objectName == null && branchSqlRecognizer != null) {
                objectName = branchSqlRecognizer.getObjectNames().get(0);
            } else if (objectName == null && masterSqlRecognizer == null) {
                objectName = fileName;
            }
        } catch(Exception e) {}

        List<String> baseObjectReferences = masterSqlRecognizer == null ? List.of() : List.copyOf(masterSqlRecognizer.getReferencedTypes());
        // Only a deleted MATERIALIZED_VIEW_LOG carries dependents: the types referenced by its
        // master SQL.
        List<String> mvLogDependentObjects = "DELETE".equals(action) && "MATERIALIZED_VIEW_LOG".equals(objectType)
                ? new ArrayList<>(baseObjectReferences)
                : List.of();

        // Both raw contents are passed through unchanged, and the collections are copied again so
        // the record shares nothing with the local variables.
        return new StageEntryParsedMetadata(
                sourceFileContent,
                fileName,
                objectType,
                objectName,
                action,
                softObject,
                schema,
                masterContent,
                branchContent,
                masterHash,
                branchHash,
                masterSxml,
                branchSxml,
                masterSqlRecognizer,
                branchSqlRecognizer,
                List.copyOf(mvLogDependentObjects),
                deepCopyMvDependentObjects(mvDependentObjects),
                baseObjectReferences,
                errMessage
        );
    }

    /**
     * Expects an object of owner keys whose values map type keys to comma-separated strings.
     * Example: {"HR":{"VIEW":"A, B,,C"}} gives HR -> VIEW -> [A, B, C], since entries are trimmed
     * and empties dropped. A non-object root yields an empty map.
     */
    static Map<String, Map<String, List<String>>> parseDependentObjectsJson(String jsonString) throws Exception {
        ObjectMapper mapper = new ObjectMapper();
        JsonNode root = mapper.readTree(jsonString);
        Map<String, Map<String, List<String>>> result = new HashMap<>();

        root.fields().forEachRemaining(ownerEntry -> {
            String owner = ownerEntry.getKey();
            JsonNode typesNode = ownerEntry.getValue();
            Map<String, List<String>> typeMap = new HashMap<>();
            typesNode.fields().forEachRemaining(typeEntry -> {
                String type = typeEntry.getKey();
                String value = typeEntry.getValue().asText();
                List<String> values = new ArrayList<>();
                if (value != null && !value.isEmpty()) {
                    for (String entry : value.split(",")) {
                        String trimmed = entry.trim();
                        if (!trimmed.isEmpty()) {
                            values.add(trimmed);
                        }
                    }
                }
                typeMap.put(type, values);
            });
            result.put(owner, typeMap);
        });
        return result;
    }

    /**
     * Wraps JSON errors in an IllegalArgumentException that names the diff side, path and content
     * role. A null snapshot is returned as is, and callers then skip the snapshot fields.
     */
    private static SrcSnapShot loadSnapshot(String content, String diffPath, String diffSide, String contentRole) {
        try {
            return SrcSnapShot.loadSnapShot(content);
        } catch(JsonProcessingException e) {
            throw new IllegalArgumentException(
                    "Unable to parse sqlcl snapshot in " + diffSide + " " + diffPath + " while reading " + contentRole + " content: " + e.getOriginalMessage(),
                    e);
        }
    }

    /**
     * A null source gives an empty map, and null inner maps or lists become empty ones.
     * LinkedHashMap keeps the source's iteration order.
     */
    static Map<String, Map<String, List<String>>> deepCopyMvDependentObjects(Map<String, Map<String, List<String>>> source) {
        Map<String, Map<String, List<String>>> copy = new LinkedHashMap<>();
        if (source == null) {
            return copy;
        }
        for (Map.Entry<String, Map<String, List<String>>> ownerEntry : source.entrySet()) {
            Map<String, List<String>> typeCopy = new LinkedHashMap<>();
            if (ownerEntry.getValue() != null) {
                for (Map.Entry<String, List<String>> typeEntry : ownerEntry.getValue().entrySet()) {
                    typeCopy.put(typeEntry.getKey(), typeEntry.getValue() == null ? new ArrayList<>() : new ArrayList<>(typeEntry.getValue()));
                }
            }
            copy.put(ownerEntry.getKey(), typeCopy);
        }
        return copy;
    }

    private static String normalizeSqlFileName(String diffPath) {
        String fileName = java.nio.file.Paths.get(diffPath).getFileName().toString();
        // Example: emp.pks becomes emp.sql. The replace acts on every occurrence of the extension
        // text in the name, not just the suffix.
        return fileName.replace(FilenameUtils.getExtension(fileName), "sql");
    }

    /**
     * Returns the recognizer with no message, or null with a reason string. Null or empty content
     * gives null with no message. Exceptions other than OutOfMemoryError propagate out of parse.
     */
    private static RecognizerResult createSqlRecognizer(String action, boolean softObject, String contentRole, String content) {
        if(content == null || content.isEmpty()) {
            return new RecognizerResult(null, null);
        }
        if(shouldSkipSqlRecognizer(action, softObject, content)) {
            return new RecognizerResult(
                    null,
                    "Skipping SQL recognizer for " + contentRole + " content larger than " + SQL_RECOGNIZER_MAX_CONTENT_LENGTH + " characters"
            );
        }
        try {
            return new RecognizerResult(new SqlRecognizer(content), null);
        } catch(OutOfMemoryError e) {
            GeneralMessages.debugException(e);
            return new RecognizerResult(
                    null,
                    "Skipping SQL recognizer for " + contentRole + " content after " + e.getClass().getSimpleName()
            );
        }
    }

    private static boolean shouldSkipSqlRecognizer(String action, boolean softObject, String content) {
        // Example: a soft object on MODIFY with 1,000,001 characters is skipped, while exactly
        // 1,000,000 is still parsed.
        return softObject && "MODIFY".equals(action) && content.length() > SQL_RECOGNIZER_MAX_CONTENT_LENGTH;
    }

    private static boolean shouldUseSqlRecognizer(String objectType) {
        // The comparison ignores case, so MLE_MODULE and mle_module are both excluded.
        return objectType != null
                && !objectType.equalsIgnoreCase("mle_module")
                && !objectType.equalsIgnoreCase("TABLES_DML")
                && !objectType.equalsIgnoreCase("APEX")
                && !objectType.equalsIgnoreCase("APEX_APPLICATIONS");
    }

    /**
     * Joins messages with "; ". Blank additions are ignored, and so is an addition already
     * contained in current, so "X" plus "X" stays "X".
     */
    private static String appendErrMessage(String current, String addition) {
        if(addition == null || addition.isBlank()) {
            return current;
        }
        if(current == null || current.isBlank()) {
            return addition;
        }
        if(current.contains(addition)) {
            return current;
        }
        return current + "; " + addition;
    }

    /**
     * Pairs a possibly null recognizer with a possibly null skip reason.
     */
    private record RecognizerResult(SqlRecognizer recognizer, String errMessage) {
    }
}
